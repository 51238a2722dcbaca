/*
 * Shows one feed post's comments as a stack of levels. Level 0 lists the post's top-level
 * comments, and each reply tap pushes a level listing replies to the chosen comment. refreshHeader
 * rebuilds the area above the list from the post and, below level 0, the current parent comment.
 * Before going deeper, saveLevel snapshots the list and parent into savedLevels keyed by level.
 * Going back restores that snapshot or reloads through FeedComments. The fields comments,
 * currentLevel and currentParent are shared by all these methods and by async callbacks, which
 * check that the level is unchanged before applying results.
 */
package com.welvivia.aroundme.Comments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentsListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentActionListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.AroundChatInputSection;
import com.welvivia.aroundme.adapters.CommentsAdapter;
import com.welvivia.aroundme.adapters.FeedAdapter;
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

public class CommentsWindow_Activity extends AppCompatActivity implements CommentsAdapter.CommentActionListener{

    @Override
    public void onDeleteClicked(GroupCommentData comment, ObjectListener callback) {
        // At level 0 no parent id is sent; below it, the id of the comment whose replies are shown
        // is passed along with the adapter's callback.
        ServerRequests.deleteComment(this, feedId, currentParent==null?null:currentParent.commentId, comment, callback);

    }

    @Override
    public void onReplyClicked(GroupCommentData parentComment) {
        // The snapshot must be taken before changeLevel, which increments currentLevel and
        // replaces currentParent; saving afterwards would file the new level's state under the
        // wrong key.
        saveLevel();
        changeLevel(true, parentComment);

    }

    public CommentsAdapter adapter;

    private LinearLayoutManager layoutManager;

    UserWholeData   currentUser;


    /**
     * Returns true only when the activity's own back handling ran. With checkEmoji, the emoji
     * layout's handleBackPress must return true first. tryGoUp must then report level 0, and
     * DimensionUtils.canGoBack must agree. Because of short-circuiting, tryGoUp is not called when
     * the emoji check fails. Below level 0, tryGoUp pops one level and the screen stays open.
     */
    boolean handleBack(boolean checkEmoji) {
        if((checkEmoji && !emojiLayout.handleBackPress()) || !tryGoUp() || !DimensionUtils.canGoBack(this)){
            return false;
        }
        super.onBackPressed();
        return true;
    }
    @Override
    public void onBackPressed() {
        handleBack(true);
    }

    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        toolbar = findViewById(R.id.commontoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Author of new comments is the signed-in Firebase user's stored record.
        currentUser = UserDataManager.getUserById(this, TabbedActivity.getFirebaseUser().getUid());
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        placeHolderText = findViewById(R.id.placeHolderText);
        placeHolderText.setVisibility(View.GONE);

        feedId = getIntent().getStringExtra("feedId");
        // A level above 0 from the intent means the screen opens on a reply level. rootParentId
        // and replyCommentId are then used below to fetch that level's parent comment.
        currentLevel = getIntent().getIntExtra("currentLevel",0);

        String rootParentId = getIntent().getStringExtra("rootParentId");
        String replyCommentId = getIntent().getStringExtra("replyCommentId");

        feed = FeedStore.getFeedById(this, feedId);
        // Returning here leaves every view field unset, so none of the setup below may run without
        // a feed.
        if(feed == null){
            Toast.makeText(this, "Post does not exist on your device.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        itemHolder = findViewById(R.id.itemHolder);
        itemHolderEndLine = findViewById(R.id.itemHolderEndLine);

        emojiLayout = findViewById(R.id.emojiLayout);
        emojiLayout.setActivity(new WeakReference<>(this));
        emojiLayout.setFullscreen(DimensionUtils.isFullscreen( this));

        emojiLayout.setStickerListener(new StickerFragment.StickerPackListener() {
            @Override
            public void onStickerSelected(StickerItem sticker) {
                StickerPack p = StickerPackLoader.loadPackById(getApplicationContext(),sticker.packId);
                // Nothing happens when no pack matches the sticker's packId.
                if(p!=null) p.serialize("<<>>",sticker.name,sticker.emoji);
            }

            @Override
            public void onPackSelected() {

            }
        });

        chatInputSection = findViewById(R.id.chatTypeSection);
        chatInputSection.setActivityContext(AroundChatInputSection.WindowMode.COMMENT_WINDOW);
        chatInputSection.setContextActivity(new WeakReference<>(this));
        chatInputSection.setEmojiLayout(new WeakReference<>(emojiLayout), false);
        chatInputSection.getSendMsgButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentText = chatInputSection.getEditTextView().getText().toString();
                // Whitespace-only input counts as empty, and nothing is posted.
                if(commentText.trim().length()<1){
                    Toast.makeText(CommentsWindow_Activity.this, R.string.comment_cannot_beempty_error, Toast.LENGTH_SHORT).show();
                }else {
                    chatInputSection.showSendProgress();
                    // The new comment is filed under the current level, with the current parent's
                    // id and that parent's own parentId; both are null at level 0.
                    FeedComments.postComment(
                            getApplicationContext(),
                            feedId,
                            currentLevel,
                            currentParent==null?null:currentParent.commentId,
                            currentParent==null?null:currentParent.parentId,
                            currentUser,
                            commentText,
                            new GroupCommentActionListener() {
                                @Override
                                public void onCommentDelete(GroupCommentData deletedComment) {
                                    chatInputSection.resetInput();
                                    chatInputSection.getEditTextView().setText("");
                                    if(deletedComment.level==currentLevel) {
                                        comments.add(deletedComment);
                                        adapter.notifyItemInserted(comments.size()-1);
                                    }else{
                                        List<Object> data = savedLevels.get(deletedComment.level);
                                        if(data != null) {
                                            // Index 0 of a snapshot is the comment list and index
                                            // 1 the parent, in the order saveLevel adds them.
                                            List<GroupCommentData> lvlComments = (List<GroupCommentData>) data.get(0);
                                            lvlComments.add(deletedComment);
                                            savedLevels.put(deletedComment.level, data);
                                        }
                                    }
                                    updateEmptyPlaceholder();
                                }

                                @Override
                                public void onCommentEdit(GroupCommentData editedComment) {

                                }
                            });
                }
            }
        });

        recyclerView = findViewById(R.id.rView);
        // The constructor asks for reverse layout, but the next two lines turn reverseLayout and
        // stackFromEnd off. The list is therefore drawn top to bottom in list order.
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        layoutManager.setStackFromEnd(false);
        layoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // itemWidth is the portrait-width side of the screen. For example, a 1080x2340 display
        // gives 1080 in portrait from widthPixels, and 1080 in landscape from heightPixels.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            itemWidth = displayMetrics.heightPixels;
        else itemWidth = displayMetrics.widthPixels;

        adapter = new CommentsAdapter(this, feed.userid, comments, itemWidth);
        adapter.setCommentListener(this);
        recyclerView.setAdapter(adapter);

        // currentParent is always null at creation, so this branch runs whenever the intent starts
        // at a reply level. The parent is fetched one level up, and the list is loaded only once
        // it arrives.
        if(currentLevel >0 && currentParent == null){
            FeedComments.loadComment(this, feedId, currentLevel -1, rootParentId, replyCommentId, new GroupCommentListener() {
                @Override
                public void onCommentChanged(GroupCommentData commentData) {
                    currentParent = commentData;
                    adapter.setShowTimeline(true);
                    refreshHeader();
                    loadComments(currentParent);
                }
            });
        }else{
            refreshHeader();
            loadComments(null);
        }

    }
    /**
     * Returns true only at level 0, meaning the screen may close; otherwise it moves up one level
     * and returns false.
     */
    boolean tryGoUp(){
        if(currentLevel==0){
            return true;
        }
        changeLevel(false, null);
        return false;
    }
    void loadComments(GroupCommentData parent){
        comments.clear();
        adapter.notifyDataSetChanged();

        loadingProgressBar.setVisibility(View.VISIBLE);
        placeHolderText.setVisibility(View.GONE);

        // The level is captured so the callback can drop stale results. If the user changed level
        // or parent before the load finished, the results are ignored; parent is compared by
        // reference.
        final int requestLevel = currentLevel;
        FeedComments.loadComments(this, feedId, currentLevel, parent==null?null:((GroupCommentData)parent).commentId, new GroupCommentsListener() {
            @Override
            public void onCommentsLoaded(List<GroupCommentData> commentsList) {
                if(requestLevel != currentLevel || parent != currentParent) return;
                comments.addAll(commentsList);
                adapter.notifyDataSetChanged();
                updateEmptyPlaceholder();
                loadingProgressBar.setVisibility(View.GONE);
            }
        });

    }
    void restoreLevel(){

        // If a snapshot exists, the list and parent are reused without loading, and the snapshot
        // stays in savedLevels. Without a snapshot, level 0 reloads the top-level list. A deeper
        // level fetches its parent one level up: currentParent still refers to the level just
        // left, so its grandParentId and parentId identify the restored level's parent.
        List<Object> data = savedLevels.get(currentLevel);
        if(data != null){
            List<GroupCommentData>  savedComments = (List<GroupCommentData>) data.get(0);
            currentParent = (GroupCommentData) data.get(1);
            comments.clear();
            comments.addAll(savedComments);
            adapter.notifyDataSetChanged();
            loadingProgressBar.setVisibility(View.GONE);
            updateEmptyPlaceholder();
        }else{
            if(currentLevel ==0){
                currentParent = null;
                adapter.setShowTimeline(false);
                refreshHeader();
                loadComments(null);
            }else{
                FeedComments.loadComment(this, feedId, currentLevel -1, currentParent.grandParentId, currentParent.parentId, new GroupCommentListener() {
                    @Override
                    public void onCommentChanged(GroupCommentData commentData) {
                        currentParent = commentData;
                        adapter.setShowTimeline(currentLevel != 0);
                        refreshHeader();
                        loadComments(currentParent);

                    }
                });

            }
        }
    }
    int currentLevel =0;

    /**
     * Going deeper works on a copy of the tapped comment, so setting grandParentId does not change
     * the object held in the adapter's list. At level 1 the grandparent is the feed id; deeper
     * levels take the previous parent's parentId.
     */
    void changeLevel(boolean deeper, GroupCommentData reply2){
        if(deeper){
            currentLevel++;
            GroupCommentData reply = new GroupCommentData(reply2);

            /* Set Grand Parent for Reply */
            if(currentLevel ==1){
                reply.grandParentId = feedId;
            }else if(currentLevel >1){
                reply.grandParentId = currentParent.parentId;
            }else reply.grandParentId = null;

            currentParent = reply;
            adapter.setShowTimeline(true);
            refreshHeader();
            loadComments(currentParent);

        }else {
            // The decrement must come before restoreLevel because restoreLevel reads the snapshot
            // keyed by currentLevel. When restoreLevel starts an async fetch, the header is
            // refreshed again once the parent arrives.
            currentLevel--;
            if(currentLevel ==0)
                adapter.setShowTimeline(false);

            restoreLevel();
            refreshHeader();
        }
    }
    void saveLevel(){
        // The list is copied because comments is cleared and refilled by the next level's load,
        // which would otherwise empty the snapshot.
        ArrayList<Object> data = new ArrayList<>();
        data.add(new ArrayList<>(comments));
        data.add(currentParent);
        savedLevels.put(currentLevel, data);
    }
    /**
     * One snapshot per level number; saving a level again replaces its entry.
     */
    HashMap<Integer, List<Object>> savedLevels = new HashMap<>();

    void updateEmptyPlaceholder(){
        if(comments.size()<1){
            placeHolderText.setVisibility(View.VISIBLE);
            if(currentLevel ==0) placeHolderText.setText(R.string.be_the_first_one_comment);
            else placeHolderText.setText(R.string.be_the_first_one_reply);
        }else placeHolderText.setVisibility(View.GONE);
    }

    GroupFeedData feed;
    String feedId;


    EmojiLayout emojiLayout;

    LinearLayout        itemHolder;
    View itemHolderEndLine;
    RecyclerView    recyclerView;

    AroundChatInputSection  chatInputSection;

    TextView    placeHolderText;
    ProgressBar loadingProgressBar;

    int itemWidth;
    /**
     * Builds header views directly through the adapters' onCreateViewHolder and bindViewHolder
     * rather than a RecyclerView. The first call adds the post view at index 0. Later calls keep
     * that view, discard the newly built one, and remove any parent-comment view at index 1. The
     * current parent, when present, is appended at index 1, so itemHolder holds at most two
     * children.
     */
    void refreshHeader(){
        ArrayList<Object> hList = new ArrayList<>();
        hList.add(feed);
        DisplayMetrics  displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int headerItemWidth = displayMetrics.widthPixels;
        // Same rule as itemWidth: landscape uses heightPixels, so the post keeps its portrait
        // width.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            headerItemWidth = displayMetrics.heightPixels;
        FeedAdapter headerAdapter = new FeedAdapter(this, hList, null, true, headerItemWidth);
        headerAdapter.setMaxImageHeight(150);
        headerAdapter.setCommentsEnabled(false);

        FeedAdapter.FeedViewHolder headerViewHolder = (FeedAdapter.FeedViewHolder) headerAdapter.onCreateViewHolder(itemHolder, headerAdapter.getItemViewType(0));
        headerAdapter.bindViewHolder(headerViewHolder, 0);

        ViewGroup.MarginLayoutParams    layoutParams = (ViewGroup.MarginLayoutParams) headerViewHolder.itemView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        headerViewHolder.itemView.setLayoutParams(layoutParams);
        if(itemHolder.getChildCount()==0){
            itemHolder.addView(headerViewHolder.itemView);
        }else if(itemHolder.getChildCount()>1){
            itemHolder.removeViewAt(1);
        }
        if(currentParent != null){
            ArrayList<GroupCommentData> currentComments = new ArrayList<>();
            currentComments.add(currentParent);
            CommentsAdapter currentCommentAdapter = new CommentsAdapter(this, feed.userid, currentComments, itemWidth);
            // The parent comment is shown through a one-item adapter with hideActions set, bound
            // at position 0. It gets 12 dp of top padding while keeping its other padding.
            currentCommentAdapter.setHideActions(true);
            CommentsAdapter.CommentViewHolder commentViewHolder = currentCommentAdapter.onCreateViewHolder(itemHolder, -1);
            currentCommentAdapter.bindViewHolder(commentViewHolder, 0);
            commentViewHolder.itemView.setPadding(commentViewHolder.itemView.getPaddingLeft(), DimensionUtils.dpToPx(null, 12 ), commentViewHolder.itemView.getPaddingRight(), commentViewHolder.itemView.getPaddingBottom());
            itemHolder.addView(commentViewHolder.itemView);
            itemHolderEndLine.setVisibility(View.VISIBLE);
        }else {
            itemHolderEndLine.setVisibility(View.GONE);
        }

    }
    ArrayList<GroupCommentData>            comments = new ArrayList<>();
    GroupCommentData                       currentParent = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow goes through onBackPressed, so below level 0 it pops a level instead of
        // closing; the superclass handler is still called afterwards.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
