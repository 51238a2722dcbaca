/*
 * Shows group members as single_contact_view rows, pairing users and members by index, with an
 * ADMIN badge, a status and an avatar per row. Rows whose user has no user_id go to the holder's
 * setLoading with the member's userid and a listener that merges the fetched user and rebinds the
 * same holder. A click or long-press stores the row in the static selectedPosition and opens a
 * context menu, which onCreateContextMenu builds from that position and myRole.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.contacts.ContactViewHolder;

import java.util.ArrayList;

public class GroupMemberAdapter extends RecyclerView.Adapter<ContactViewHolder> implements View.OnCreateContextMenuListener
{
    /**
     * users and members are parallel lists; getItemCount counts members, so users needs an entry
     * at every member index.
     */
    public ArrayList<UserWholeData> users;
    public ArrayList<GroupMemberData> members;
    /**
     * Static, so shared by every instance; it is written just before showContextMenu so
     * onCreateContextMenu reads the row that was pressed, and it is -1 until the first press.
     */
    public static int selectedPosition=-1;
    /**
     * Only the value 1 unlocks the admin and remove menu entries; null or any other value leaves
     * them hidden.
     */
    public Integer myRole =null;
    Context context;

    public GroupMemberAdapter(Context context, Integer role, ArrayList<UserWholeData> users, ArrayList<GroupMemberData> members)
    {
        this.context=context;
        this.users=users;
        this.members=members;
        this.myRole=role;
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position)
    {

        RelativeLayout contactLayout=holder.contactLayout;

        // Hide the selection tick
        holder.selectionTick.setVisibility(View.GONE);

        // When setLoading returns false the row is not ready and binding stops. The listener
        // merges the fetched data into the user at this position and rebinds the holder by calling
        // onBindViewHolder directly.
        boolean userReady=holder.setLoading(context, users.get(position).user_id == null, members.get(position).userid,new UserWholeListener()
        {
            @Override
            public void onUserUpdated(UserWholeData localUser)
            {
                users.get(position).updateFetchedContactData(localUser);
                onBindViewHolder(holder,position);
            }

            @Override
            public void onUserLoaded(UserWholeData localContact)
            {
                UserUtils.updateUser(this,localContact);
            }
        });
        if(!userReady)
            return;

        // Set the contact name
        holder.contactName.setNameWithStyle( users.get(position).type,null, users.get(position).user_name,true);
        // Get user status if available
        String userStatus= users.get(position).status;
        // A null status or the literal text "null" uses the default status string.
        if (userStatus==null || userStatus.equals("null")) userStatus = (String) context.getText(R.string.default_user_status);

        // See if the user is the admin and set it apporiately
        if (members.get(position).member_type == 1)
        {
            // member_type 1 gets the ADMIN badge; any other value hides it.
            holder.onlineStatus.setVisibility(View.VISIBLE);
            holder.onlineStatus.setText("ADMIN");
            holder.onlineStatus.setPadding(15,5,15,5);
            holder.onlineStatus.setBackgroundResource(R.drawable.material_bg_button_primary);
            holder.onlineStatus.setTextColor(androidx.core.content.ContextCompat.getColor(context,R.color.colorSecondary));
            holder.onlineStatus.setActivated(true);
        }
        else
        {
            holder.onlineStatus.setVisibility(View.GONE);
        }

        holder.contactStatus.setText(userStatus);

        // Set the avatar
        String userImageUrl= users.get(position).img_url;
        // Same "null" text check as the status: either case falls back to the default_user
        // drawable.
        if(userImageUrl==null || userImageUrl.equals("null"))
            holder.contactImage.setImageResource(R.drawable.default_user);
        else
            holder.contactImage.setImageURI(Uri.parse(userImageUrl));

        // Plain clicks open the same menu as long-presses.
        holder.contactLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectedPosition=position;
                v.showContextMenu();
            }
        });

        holder.contactLayout.setOnCreateContextMenuListener(this);
        holder.contactLayout.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                selectedPosition=position;
                v.showContextMenu();
                return true;
            }
        });

        holder.followHandle.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount()
    {
        if(members!=null)
            return members.size();
        return 0;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_contact_view, viewGroup, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Both admin entries start hidden and are shown only for myRole 1. For an admin, the
        // toggle reads "Make admin" when the pressed member's member_type is 0 and "Revoke admin"
        // otherwise, and the remove entry is hidden on the admin's own row and otherwise titled
        // with the styled member name.
        menu.clear();
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.groupmembers_pop_up, menu);
        menu.findItem(R.id.member_admin).setVisible(false);
        menu.findItem(R.id.member_remove).setVisible(false);
        //if current member is an admin

        if (myRole != null && myRole == 1)
        {
            menu.findItem(R.id.member_admin).setVisible(true);
            if(members.get(selectedPosition).member_type== 0)
                menu.findItem(R.id.member_admin).setTitle("Make admin");
            else
                menu.findItem(R.id.member_admin).setTitle("Revoke admin");

            if(users.get(selectedPosition).user_id.equals(TabbedActivity.getInstance().getCurrentUserId()))
                menu.findItem(R.id.member_remove).setVisible(false);
            else
            {
                menu.findItem(R.id.member_remove).setVisible(true);
                Spanned remove_admin = UserNameTextView.buildSpannedName(context,users.get(selectedPosition).type, users.get(selectedPosition).user_name, true);
                menu.findItem(R.id.member_remove).setTitle(new SpannableString(TextUtils.concat("Remove ", remove_admin)));
            }
        }
        // On the own row messaging is hidden and the profile entry is retitled, whatever myRole
        // is.
        if(users.get(selectedPosition).user_id.equals(TabbedActivity.getInstance().getCurrentUserId()))
        {
            menu.findItem(R.id.chat_message).setVisible(false);
            menu.findItem(R.id.view_profile).setTitle("My profile");
        }
    }
}
