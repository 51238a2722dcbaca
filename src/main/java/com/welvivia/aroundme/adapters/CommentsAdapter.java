/*
 * Binds a list of GroupCommentData rows into single_comment_view items for a RecyclerView, showing
 * the author name and avatar, a formatted time, collapsible text, and reply and delete actions.
 * Binding reads each row's userData, and when that is missing but a userid exists it asks
 * UserDataManager to follow the user, then writes the result back into the shared list and, if the
 * holder still shows that row, into the views. Reply and delete taps go to a CommentActionListener
 * supplied by the host. Delete first passes through a confirmation dialog and a progress dialog,
 * and on success removes the row from the same list the adapter reads. The hideActions and
 * showTimeline flags are read on each bind, so they take effect on the next bind.
 */
package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GenericListener;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.ResizableEmojiTextView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.MessageFormatter;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    /**
     * The adapter treats onObjectAdded on the ObjectListener passed to onDeleteClicked as success,
     * removing the row, and onObjectRemoved as failure, showing a toast, so implementations must
     * call one of them to dismiss the progress dialog.
     */
    public interface CommentActionListener{
        void onReplyClicked(GroupCommentData commentData);
        void onDeleteClicked(GroupCommentData commentData, ObjectListener objectListener);
    }

    /**
     * Looks up each child view once per inflated item so that later binds reuse these references
     * instead of searching the view tree again.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        ResizableEmojiTextView commentText;
        public UserNameTextView userNameText;
        public CircularImageView avatarImage;
        TextView replyAction, replyCountText, deleteAction;

        RelativeLayout itemLayout;

        public CommentViewHolder(View v) {
            super(v);
            itemLayout=v.findViewById(R.id.singleCommmentItem);
            dateText=(TextView)v.findViewById(R.id.commentDate);
            commentText=(ResizableEmojiTextView)v.findViewById(R.id.commentText);
            userNameText=(UserNameTextView)v.findViewById(R.id.commentUserName);
            avatarImage=(CircularImageView)v.findViewById(R.id.chatimg);
            replyAction = v.findViewById(R.id.commentReplyAction);
            replyCountText = v.findViewById(R.id.commentReplyActionCount);
            deleteAction = v.findViewById(R.id.commentDeleteAction);
        }
    }

    /**
     * Receives the tapped comment and its position when the whole item layout is clicked; while
     * null, such taps do nothing.
     */
    GenericListener itemClickListener;

    RequestManager requestManager;
    /**
     * One list object is shared by binding, the user-data callback that fills in userData, and the
     * delete callback that removes entries.
     */
    ArrayList<GroupCommentData> comments;
    Context context;
    CommentActionListener commentListener;

    /**
     * When true, no row shows reply, reply count or delete, regardless of commentId.
     */
    boolean hideActions = false;
    public boolean showTimeline = false;
    /**
     * Passed to setTextWithReadMore for every comment body.
     */
    int textSize;

    /**
     * When this equals the current user's id, delete is offered on every row, not only on the
     * user's own comments.
     */
    String ownerId;

    public CommentsAdapter(Context context, String ownerId, ArrayList<GroupCommentData> comments, int textSize) {
        this.textSize = textSize;
        this.ownerId = ownerId;

        this.context = context;
        this.comments = comments;

        // Created once from the constructor's context and reused for every avatar load.
        this.requestManager = Glide.with(this.context);
    }

    @Override
    public void onBindViewHolder(final CommentsAdapter.CommentViewHolder holder, final int position) {
        // Built on each bind and attached only when author data is known, so an unknown author's
        // name and avatar cannot open a profile.
        View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile=new Intent(context, Profile_Activity.class);
                profile.putExtra("userid", comments.get(position).userid);
                context.startActivity(profile);
            }
        };

        // Listeners are cleared here because a recycled holder may still carry the previous row's
        // profile listener.
        if(comments.get(position).userData == null){
            holder.userNameText.setOnClickListener(null);
            holder.avatarImage.setOnClickListener(null);

            holder.userNameText.setUser(null, "Unknown", true);
        }
        else {
            holder.userNameText.setOnClickListener(profileClickListener);
            holder.avatarImage.setOnClickListener(profileClickListener);

            // A userData type of 0 replaces the user name with the literal "You".
            holder.userNameText.setNameByType(comments.get(position).userData.type, comments.get(position).userData.type.intValue() == 0 ? "You" : comments.get(position).userData.user_name);
        }

        // Called even when userData is null, so the avatar view is rewritten on every bind.
        UserDataManager.loadUserAvatar(requestManager, holder.avatarImage, comments.get(position).userData, false);
        holder.dateText.setText(MessageFormatter.formatChatTime(context, comments.get(position).timestamp, false));
        holder.commentText.setTextWithReadMore(comments.get(position).text, textSize);

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null)
                    itemClickListener.accept(comments.get(position), position);
            }
        });

        // Rows with no commentId are treated like hideActions and show no actions.
        if(hideActions || comments.get(position).commentId == null){
            holder.replyAction.setVisibility(View.GONE);
            holder.replyCountText.setVisibility(View.GONE);
            holder.deleteAction.setVisibility(View.GONE);
        }
        else {
            holder.replyAction.setVisibility(View.VISIBLE);
            holder.replyCountText.setVisibility(View.VISIBLE);

            // For a null or zero count the label reads the reply string in black with an empty
            // count; for a count of 3 the count text becomes " • 3" and label and drawable switch
            // to the accent color.
            if (comments.get(position).replyCount == null || comments.get(position).replyCount == 0) {
                holder.replyAction.setText(context.getString(R.string.reply));
                holder.replyCountText.setText("");
                holder.replyAction.setTextColor(Color.BLACK);

                // Tints the reply action's compound drawable to match the black label text.
                MessageFormatter.applyCompoundTint(new WeakReference<>(holder.replyAction), 0, ContextCompat.getColor(context, R.color.black));
            } else {
                String replyCountFormat = " \u2022 " + comments.get(position).replyCount;

                holder.replyCountText.setText(replyCountFormat);
                holder.replyAction.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                MessageFormatter.applyCompoundTint(new WeakReference<>(holder.replyAction), 0, ContextCompat.getColor(context, R.color.colorAccent));
            }

            holder.replyAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentListener != null) {
                        commentListener.onReplyClicked(comments.get(position));
                    }
                }
            });

            // Delete is offered to the thread owner or to the comment's author.
            // TabbedActivity.getInstance() must be non-null here, and when ownerId doesn't match,
            // a comment without a userid is not offered delete.
            if ((ownerId != null && ownerId.equals(TabbedActivity.getInstance().getCurrentUserId())) || (comments.get(position).userid != null && comments.get(position).userid.equals(TabbedActivity.getInstance().getCurrentUserId()))) {
                holder.deleteAction.setVisibility(View.VISIBLE);
                // The listener keeps the position bound here and uses it later to pick the comment
                // to delete.
                holder.deleteAction.setOnClickListener(new DeleteClickListener(this, position));
            } else {
                holder.deleteAction.setVisibility(View.GONE);
            }
        }

        // Padding is 20dp left and right and 2dp top and bottom; with showTimeline the left side
        // grows by 30dp, for example to 50dp.
        int[] commentItemPadding = new int[]{
                DimensionUtils.dpToPx(null, 20.0F), DimensionUtils.dpToPx(null, 2.0F), DimensionUtils.dpToPx(null, 20.0F), DimensionUtils.dpToPx(null, 2.0F)
        };

        if(showTimeline)
            holder.itemView.setPadding(commentItemPadding[0] + com.github.vipulasri.timelineview.Utils.dpToPx(30.0F, context), commentItemPadding[1], commentItemPadding[2], commentItemPadding[3]);
        else holder.itemView.setPadding(commentItemPadding[0], commentItemPadding[1], commentItemPadding[2], commentItemPadding[3]);

        // Load the author's data when it is not available yet
        if(comments.get(position).userData == null && comments.get(position).userid != null) {
            // The listener may fire after this bind returns, so it checks the list and the holder
            // again before writing anything.
            UserDataManager.followUser(context, comments.get(position).userid, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData userData) {
                    // The context is cast to Activity, so the adapter must be built with an
                    // Activity; a finishing one skips all updates.
                    if (((Activity) context).isFinishing()) return;

                    //To prevent from data not synchronized
                    if (position < comments.size() && comments.get(position).userid.equals(userData.user_id)) {
                        comments.get(position).userData = userData;
                        // The holder may have been recycled for another row; the stored data is
                        // used when this row is bound again. A holder outside a list, such as the
                        // reply preview, has no adapter position and is still written.
                        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && holder.getAdapterPosition() != position) return;
                        UserDataManager.loadUserAvatar(requestManager, holder.avatarImage, comments.get(position).userData, false);

                        holder.userNameText.setNameByType(comments.get(position).userData.type, comments.get(position).userData.type.intValue() == 0 ? "You" : comments.get(position).userData.user_name);
                    } else {
                        // If the list shrank or the row now holds another user, the data is
                        // discarded and every visible row is rebound from the list.
                        notifyDataSetChanged();
                        return;
                    }

                    // Profile listeners are attached only once author data has arrived, matching
                    // the rule used in the initial bind.
                    holder.userNameText.setOnClickListener(profileClickListener);
                    holder.avatarImage.setOnClickListener(profileClickListener);
                }

                @Override
                public void onUserLoaded(UserWholeData userData) {
                    // Forwards the loaded user to UserUtils.updateUser together with this same
                    // listener.
                    UserUtils.updateUser(this, userData);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items instead of failing.
        return comments!=null?comments.size():0;
    }

    @Override
    public CommentsAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_comment_view, parent, false);
        return new CommentViewHolder(v);
    }

    public void setCommentListener(CommentActionListener commentListener) {
        this.commentListener = commentListener;
    }

    public void setHideActions(boolean hideActions) {
        this.hideActions = hideActions;
    }

    public void setShowTimeline(boolean showTimeline) {
        this.showTimeline = showTimeline;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the views to change.
     */
    public void setComments(ArrayList<GroupCommentData> comments) {
        this.comments = comments;
    }

    /**
     * Opens a confirmation dialog for the comment at the stored position; the nested confirm
     * listener and callback reach the adapter and position through this object.
     */
    class DeleteClickListener implements View.OnClickListener{
        final CommentsAdapter adapter;
        final int position;

        DeleteClickListener(CommentsAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setTitle("Delete comment?");
            builder.setMessage("Do you want to continue?");
            builder.setPositiveButton(R.string.continue_text, new ConfirmDeleteListener(this));

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Touches outside the dialog do not close it, so only Continue or Cancel dismisses it.
            builder.show().setCanceledOnTouchOutside(false);
        }

        class ConfirmDeleteListener implements DialogInterface.OnClickListener {
            final DeleteClickListener deleteListener;

            ConfirmDeleteListener(DeleteClickListener deleteListener) {
                this.deleteListener = deleteListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a commentListener, confirming just closes the dialog, and no progress
                // dialog or delete call happens.
                if (adapter.commentListener != null) {
                    FeedDialogs.showProgress(adapter.context, null, R.string.removing_comment, false);
                    // The progress dialog opened first is dismissed by DeleteCommentCallback on
                    // both success and failure.
                    adapter.commentListener.onDeleteClicked(adapter.comments.get(deleteListener.position), new DeleteCommentCallback(this));
                }
                dialog.dismiss();
            }

            class DeleteCommentCallback implements ObjectListener {
                final ConfirmDeleteListener confirmListener;

                DeleteCommentCallback(ConfirmDeleteListener confirmListener) {
                    this.confirmListener = confirmListener;
                }

                @Override
                public void onObjectAdded(Object comment) {
                    FeedDialogs.dismissProgress();
                    // Removes by the index stored at bind time, then rebinds all rows so every
                    // listener picks up the shifted positions.
                    confirmListener.deleteListener.adapter.comments.remove(confirmListener.deleteListener.position);
                    confirmListener.deleteListener.adapter.notifyDataSetChanged();
                }

                @Override
                public void onObjectRemoved(Object object) {
                    // On failure the list is left untouched and only a short toast is shown.
                    FeedDialogs.dismissProgress();
                    Toast.makeText(confirmListener.deleteListener.adapter.context, R.string.some_error_occurred_could_not_remove_comment, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
