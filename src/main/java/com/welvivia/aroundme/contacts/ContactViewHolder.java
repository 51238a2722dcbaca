/*
 * Holds the views of one contact row, looked up from the item view when the holder is created.
 * setLoading switches the row between a spinner and its content. When it enters the loading state
 * with an action, it also starts a follow request through UserDataManager.followUser. The row's
 * original background is kept in defaultBackground.
 */
package com.welvivia.aroundme.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.UserDataManager;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public Drawable defaultBackground = null;
    public RelativeLayout contactLayout;
    public UserNameTextView contactName;
    public UserNameTextView contactStatus;
    public UserNameTextView onlineStatus;
    public ImageView contactImage;
    public ImageView selectionTick;
    public TextView followHandle;
    public ContentLoadingProgressBar loadingProgress;
    public UserWholeListener callback;

    public ContactViewHolder(View itemView) {
        super(itemView);
        contactName = (UserNameTextView) itemView.findViewById(R.id.contactName);
        contactStatus = (UserNameTextView) itemView.findViewById(R.id.contactStatus);
        contactImage = (ImageView) itemView.findViewById(R.id.contactImg);
        loadingProgress = (ContentLoadingProgressBar) itemView.findViewById(R.id.loadingProgressBar);
        selectionTick = (ImageView) itemView.findViewById(R.id.imageSelectionTick);
        contactLayout = (RelativeLayout) itemView.findViewById(R.id.singleContact);
        onlineStatus = (UserNameTextView) itemView.findViewById(R.id.userOnlineStatus);
        followHandle = (TextView) itemView.findViewById(R.id.followHandle);

        // Captures the background the layout had when inflated, before any caller changes it.
        if (defaultBackground == null)
            defaultBackground = contactLayout.getBackground();
    }

    /**
     * Loading shows the spinner and hides the row content. The texts and image use INVISIBLE so
     * the row keeps its size, and the tick uses GONE. A non-null action is passed to
     * UserDataManager.followUser with the callback parameter, which is not stored in the callback
     * field. The method returns false when loading and true otherwise.
     */
    public boolean setLoading(Context c, boolean isLoading, String action, UserWholeListener callback) {
        if (isLoading) {
            loadingProgress.setVisibility(View.VISIBLE);
            contactName.setVisibility(View.INVISIBLE);
            contactImage.setVisibility(View.INVISIBLE);
            selectionTick.setVisibility(View.GONE);
            contactStatus.setVisibility(View.INVISIBLE);
            followHandle.setVisibility(View.INVISIBLE);
            onlineStatus.setVisibility(View.INVISIBLE);
            if (action!=null) {
                UserDataManager.followUser(c, action, null, null, callback);
            }
            return false;
        } else {
            // Leaving the loading state shows only the name, image and status again. The tick,
            // follow handle and online status keep whatever visibility they had.
            loadingProgress.setVisibility(View.GONE);
            contactName.setVisibility(View.VISIBLE);
            contactImage.setVisibility(View.VISIBLE);
            contactStatus.setVisibility(View.VISIBLE);
            return true;
        }
    }
}
