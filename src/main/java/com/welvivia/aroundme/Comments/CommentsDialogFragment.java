/*
 * Shows the comments of one feed post in a bottom sheet, where tapping reply on a comment opens a
 * deeper level listing that comment's replies. A single comments list backs the main adapter; each
 * level change clears and refills it through FeedComments, and saveComments stores a copy of the
 * list and its parent in savedLevels keyed by depth. Going back restores a saved copy, or
 * refetches, and moves depth down by one. The parent being replied to is shown above the list
 * through a separate one-item adapter. New comments are posted for the current depth and parent.
 */
package com.welvivia.aroundme.Comments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentActionListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentsListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.AroundChatInputSection;
import com.welvivia.aroundme.adapters.CommentsAdapter;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.FeedComments;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.sticker_view.sticker.StickerFragment;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentsDialogFragment extends BottomSheetDialogFragment implements CommentsAdapter.CommentActionListener {
    /**
     * feedId arrives through setArguments and must be set before onCreateView, which uses it to
     * look up feedData whose userid both adapters receive.
     */
    String feedId; GroupFeedData feedData; UserWholeData userData; View rootView; AroundChatInputSection chatInputSection; TextView placeHolderText; RecyclerView recyclerView;
    /**
     * comments is the one list the main adapter holds, so it is cleared and refilled in place on
     * every level change; saved levels keep their own copies.
     */
    ProgressBar loadingProgressBar; int screenWidth; public CommentsAdapter commentsAdapter; private LinearLayoutManager layoutManager; ArrayList<GroupCommentData> comments = new ArrayList<>();
    // depth 0 lists the feed's comments, higher depths list replies to parentComment; savedLevels keeps each visited level's list and parent
    int depth = 0; GroupCommentData parentComment = null; HashMap<Integer, List<Object>> savedLevels = new HashMap<>();  LinearLayout itemHolder; View itemHolderEndLine; EmojiLayout emojiLayout;
    /**
     * Created on the first call of updateReplyPreview that has a parent, then reused for every
     * later parent.
     */
    CommentsAdapter replyAdapter; CommentsAdapter.CommentViewHolder replyViewHolder;
    /**
     * The context is cast to AppCompatActivity to reach its fragment manager, so any other context
     * type fails with a ClassCastException.
     */
    public static void showComments(Context context, String feedId) {
        CommentsDialogFragment commentsDialogFragment = new CommentsDialogFragment(); Bundle args = new Bundle(); args.putString("feedId", feedId); commentsDialogFragment.setArguments(args);
        commentsDialogFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "open_comments_window"); }
    // Transparent top layer plus a white layer pushed down by the screen height, so the area below the sheet is painted white
    private void applyWindowBackground(Dialog dialog) {
        // getWindow can be null before the dialog is attached, in which case the default
        // background is kept.
        Window window = dialog.getWindow(); if (window != null) {
            DisplayMetrics outMetrics = new DisplayMetrics(); WindowManager windowManager = window.getWindowManager(); windowManager.getDefaultDisplay()
                    .getMetrics(outMetrics); Drawable shadowDrawable = new GradientDrawable(); Drawable contentBackgroundDrawable = new GradientDrawable(); ((GradientDrawable)contentBackgroundDrawable)
                    .setShape(GradientDrawable.RECTANGLE); ((GradientDrawable)contentBackgroundDrawable).setColor(Color.WHITE); Drawable[] layers = {shadowDrawable, contentBackgroundDrawable};
            // The shadow layer is an uncoloured GradientDrawable, so it paints nothing; only the
            // white layer, whose top inset equals the display height, is drawn.
            LayerDrawable windowBackground = new LayerDrawable(layers); windowBackground.setLayerInsetTop(1, outMetrics.heightPixels); window.setBackgroundDrawable(windowBackground); } }
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom window background is applied only from API 27 upwards.
        Dialog dialog = super.onCreateDialog(savedInstanceState); if (Build.VERSION.SDK_INT >= 27) { applyWindowBackground(dialog); } dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                // Back consumes the key while the emoji panel is open or a reply level is shown
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) { return !handleBack(true); }
                // Other keys and the key-down half of back are left for the dialog to handle.
                return false; } });
        return dialog; }
    /**
     * Saving must come first: changeLevel raises depth and loadComments clears the shared list, so
     * saving afterwards would store an empty list under the wrong depth.
     */
    @Override public void onReplyClicked(GroupCommentData comment) { saveComments(); changeLevel(true, comment); }
    /**
     * Returns true only when the caller may close the sheet. With fromButton true, a false result
     * from emojiLayout.handleBackPress stops evaluation so navigateUp is not called; with
     * fromButton false, the emoji check is skipped and only navigateUp decides.
     */
    public boolean handleBack(boolean fromButton) { return (!fromButton || emojiLayout.handleBackPress()) && navigateUp(); }
    /**
     * At the root it returns true and changes nothing; otherwise it steps down one level and
     * returns false, so one back press undoes one reply level.
     */
    boolean navigateUp() {
        if (depth == 0) { return true; }
        changeLevel(false, null); return false; }
    /**
     * The list is emptied and the spinner shown before the request, so stale rows never sit beside
     * the new level's rows.
     */
    void loadComments(GroupCommentData parent) {
        comments.clear(); commentsAdapter.notifyDataSetChanged(); loadingProgressBar.setVisibility(View.VISIBLE); placeHolderText.setVisibility(View.GONE);
        final int requestDepth = depth; final GroupCommentData requestParent = parent;
        // At depth 0 no parent id is sent; deeper levels send the parent's commentId together with
        // the current depth.
        FeedComments.loadComments(getActivity(), feedId, depth, parent == null ? null : parent.commentId,
                new GroupCommentsListener() {
                    @Override public void onCommentsLoaded(List<GroupCommentData> commentsList) {
                        // Drops responses for a level the user has already left; for example, a
                        // depth 1 request answered after back was pressed sees depth 0 and
                        // returns. The parent is compared by reference, and changeLevel always
                        // stores a fresh copy, so re-entering the same comment also discards the
                        // older response.
                        if (requestDepth != depth || requestParent != parentComment) { return; }
                        // Rows are appended rather than replaced because the list was cleared when
                        // the request started.
                        comments.addAll(commentsList); commentsAdapter.notifyDataSetChanged(); updateEmptyPlaceholder(); loadingProgressBar.setVisibility(View.GONE); } }); }
    /**
     * Runs after depth has already been lowered, so it rebuilds the level being returned to, in
     * one of three ways.
     */
    void restoreComments() {
        List<Object> data = savedLevels.get(depth);
        if (data != null) {
            // Index 0 holds the saved list and index 1 the parent saved with it, null at the root.
            List<GroupCommentData> savedComments = (List<GroupCommentData>)data.get(0); parentComment = data.get(1) != null ? (GroupCommentData)data.get(1) : null; comments.clear();
            comments.addAll(savedComments); commentsAdapter.notifyDataSetChanged(); loadingProgressBar.setVisibility(View.GONE); updateEmptyPlaceholder();
        } else if (depth == 0) { parentComment = null; commentsAdapter.setShowTimeline(false); updateReplyPreview(); loadComments(null); }
        else { FeedComments.loadComment(getActivity(), feedId, depth - 1, parentComment.grandParentId, parentComment.parentId, new GroupCommentListener() {
            // In the refetch branch, parentComment still holds the deeper level's parent, and its
            // grandParentId and parentId locate the comment to refetch at depth minus one; the
            // result becomes the new parent, and its replies are then loaded.
            @Override public void onCommentChanged(GroupCommentData comment) {
                parentComment = comment; commentsAdapter.setShowTimeline(depth != 0); updateReplyPreview(); loadComments(parentComment); } }); } }
    void changeLevel(boolean up, GroupCommentData newParent) {
        if (up) {
            // newParent is copied so that setting grandParentId does not change the comment object
            // the adapter row holds. At depth 1 grandParentId is the feed id; at depth 2 and
            // beyond it is the previous parent's parentId.
            depth++; newParent = new GroupCommentData(newParent); if (depth == 1) { newParent.grandParentId = feedId; }
            else if (depth > 1) { newParent.grandParentId = parentComment.parentId; }
            else { newParent.grandParentId = null; }
            // The timeline style is switched on for every reply level.
            parentComment = newParent; commentsAdapter.setShowTimeline(true); updateReplyPreview(); loadComments(parentComment);
        } else { depth--; if (depth == 0) { commentsAdapter.setShowTimeline(false); } restoreComments(); updateReplyPreview(); } }
    void saveComments() {
        // The list is copied because comments is cleared by the next loadComments; an existing
        // entry for the same depth is overwritten.
        List savedComments = new ArrayList(comments); List<Object> data = new ArrayList<>(); data.add(savedComments); data.add(parentComment);
        savedLevels.put(depth, data); }
    // Shows the comment being replied to above the list
    void updateReplyPreview() {
        if (parentComment != null) {
            if (replyViewHolder == null) {
                // The preview adapter gets a null list and hidden actions, and its single holder
                // is made with view type -1 and added to itemHolder only once.
                replyAdapter = new CommentsAdapter(getActivity(), feedData.userid, null, screenWidth); replyAdapter.setHideActions(true); replyViewHolder = replyAdapter.onCreateViewHolder(itemHolder, -1); itemHolder.addView(replyViewHolder.itemView);
                itemHolder.setVisibility(View.GONE); }
            // Binding a one-element list at position 0 reuses the adapter's row rendering for the
            // parent comment.
            ArrayList<GroupCommentData> replies = new ArrayList<>();
            replies.add(parentComment);
            replyAdapter.setComments(replies);
            replyAdapter.bindViewHolder(replyViewHolder, 0);
            // Only the top padding changes, to 12dp; the other sides keep the holder's own
            // padding.
            replyViewHolder.itemView.setPadding(replyViewHolder.itemView.getPaddingLeft(), DimensionUtils.dpToPx(null, 12.0F), replyViewHolder.itemView.getPaddingRight(), replyViewHolder.itemView.getPaddingBottom());
            itemHolder.setVisibility(View.VISIBLE); itemHolderEndLine.setVisibility(View.VISIBLE);
        } else {
            // At the root there is no parent, so both the preview and its divider line are hidden.
            itemHolder.setVisibility(View.GONE); itemHolderEndLine.setVisibility(View.GONE); }
    }
    void updateEmptyPlaceholder() {
        // The placeholder text depends on depth: the comment prompt at the root and the reply
        // prompt at deeper levels.
        if (comments.size() < 1) {
            placeHolderText.setVisibility(View.VISIBLE);
            if (depth == 0) { placeHolderText.setText(R.string.be_the_first_one_comment); }
            else { placeHolderText.setText(R.string.be_the_first_one_reply); }
        } else { placeHolderText.setVisibility(View.GONE); } }
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme); }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_comments_fragment, container, false);
        // The current user's data is read here and later sent with every posted comment.
        userData = UserDataManager.getUserById(getActivity(), TabbedActivity.getInstance().getCurrentUserId()); loadingProgressBar = (ProgressBar)rootView.findViewById(R.id.loadingProgressBar);
        // depth is reset on each view creation, so the sheet always opens at the feed's own
        // comments.
        placeHolderText = (TextView)rootView.findViewById(R.id.placeHolderText); placeHolderText.setVisibility(View.GONE); depth = 0;
        feedData = FeedStore.getFeedById(getActivity(), feedId); itemHolder = (LinearLayout)rootView.findViewById(R.id.itemHolder);
        itemHolderEndLine = (View)rootView.findViewById(R.id.itemHolderEndLine);
        emojiLayout = (EmojiLayout)rootView.findViewById(R.id.emojiLayout); emojiLayout.setActivity(new WeakReference<AppCompatActivity>((AppCompatActivity)getActivity()));
        emojiLayout.setFullscreen(DimensionUtils.isFullscreen(getActivity())); emojiLayout.setStickerListener(new StickerFragment.StickerPackListener() {
            @Override public void onStickerSelected(StickerItem stickerItem) {
                StickerPack pack = StickerPackLoader.loadPackById(getActivity(), stickerItem.packId);
                if (pack != null) { pack.serialize("<<>>", stickerItem.name, stickerItem.emoji); } }
            @Override public void onPackSelected() { } });
        chatInputSection = (AroundChatInputSection)rootView.findViewById(R.id.chatTypeSection);
        chatInputSection.setActivityContext(AroundChatInputSection.WindowMode.COMMENT_WINDOW); chatInputSection.setContextActivity(
                new WeakReference<>(getActivity()));
        chatInputSection.setEmojiLayout(new WeakReference<>(emojiLayout), false);
        chatInputSection.getSendMsgButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String message = (chatInputSection.getEditTextView().getText().toString());
                // Whitespace-only input counts as empty and is rejected before any request is
                // made.
                if (message.trim().length() < 1) { Toast.makeText(getActivity(), R.string.comment_cannot_beempty_error,
                        Toast.LENGTH_SHORT).show(); return; } chatInputSection.showSendProgress(); FeedComments.postComment(getActivity(), feedId,
                        depth, parentComment == null ? null : parentComment.commentId, parentComment == null ? null : parentComment.parentId,
                        userData, message, new GroupCommentActionListener() {
                            // The posted comment arrives through onCommentDelete; the input is
                            // cleared first, and data.level decides where the comment goes.
                            @Override public void onCommentDelete(GroupCommentData data) {
                                // A comment posted for a level that is no longer shown goes into that level's saved list
                                chatInputSection.resetInput(); chatInputSection.getEditTextView().setText(""); if (data.level == depth) {
                                    // Only the new row is announced to the adapter, so the rows
                                    // already shown stay in place.
                                    comments.add(data); commentsAdapter.notifyItemInserted(comments.size() - 1);
                                } else { List<Object> toSave = savedLevels.get(data.level);
                                    // When the comment's level was never saved there is no stored
                                    // list, and nothing is added for it.
                                    if (toSave != null) { ((List<GroupCommentData>)toSave.get(0)).add(data); savedLevels.put(data.level, toSave); } }
                                updateEmptyPlaceholder(); } @Override public void onCommentEdit(GroupCommentData data) { } }); } });
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rView); layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, true); layoutManager.setStackFromEnd(false);
        // This call overrides the reverse flag passed to the constructor, so rows are laid out top
        // to bottom.
        layoutManager.setReverseLayout(false);	recyclerView.setLayoutManager(layoutManager); recyclerView.setNestedScrollingEnabled(true);
        DisplayMetrics displayMetrics =	new DisplayMetrics(); getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // In landscape the height is used, so screenWidth always holds the portrait width passed
        // to both adapters.
        screenWidth = displayMetrics.widthPixels;	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = displayMetrics.heightPixels; } commentsAdapter = new CommentsAdapter(getActivity(), feedData.userid, comments, screenWidth); commentsAdapter.setCommentListener(this);
        // The fragment registers itself as the adapter's listener so reply and delete taps reach
        // onReplyClicked and onDeleteClicked.
        recyclerView.setAdapter(commentsAdapter); if (depth > 0 && parentComment == null) {
            FeedComments.loadComment(getActivity(), feedId, depth - 1, null, null, new GroupCommentListener() {
                @Override public void onCommentChanged(GroupCommentData comment) {
                    parentComment = comment; commentsAdapter.setShowTimeline(true); updateReplyPreview(); loadComments(parentComment); } });
        } else { updateReplyPreview(); loadComments(null); } return rootView; }
    /**
     * The scroll to the first row is posted one second later on the main thread, after onResume
     * returns.
     */
    @Override public void onResume() { super.onResume(); Handler handler = new Handler(Looper.getMainLooper()); handler.postDelayed(new Runnable() { @Override public void run() {
        recyclerView.scrollToPosition(0); } }, 1000); }
    @Override public void setArguments(Bundle args) { super.setArguments(args); if (args != null) { feedId = args.getString("feedId"); } }
    /**
     * The current parent's commentId is sent with the deleted comment, or null at the root, and
     * the adapter's listener is passed straight through to the request.
     */
    @Override public void onDeleteClicked(GroupCommentData comment, ObjectListener listener) { ServerRequests.deleteComment(
            getActivity(), feedId, parentComment == null ? null : parentComment.commentId, comment, listener); }
}
