/*
 * Binds a mixed list of feed posts and explore rows (trending profiles, headings, trending tags, a
 * search bar) to a RecyclerView. getItemViewType turns each post's type into one of three feed
 * layouts. onCreateViewHolder then either builds a FeedViewHolder that inflates the matching stub,
 * or hands rows 300, 400 and 500 to helper binders, which the init methods must create before such
 * rows appear. bindFeedItem fills a post's header, media, caption and footer; media downloads
 * report back through listeners, and URIs that arrive for a post not currently bound wait in
 * pendingUris. Taps on the reaction buttons run through FeedItemClickListener, toggleLike and the
 * reaction callbacks, and the context menu reads the position saved just before it is shown.
 */
package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.Comments.CommentsDialogFragment;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.ExploreSearchViewData;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.Heading1Data;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.TrendingProfileData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.FeedShareDialog;
import com.welvivia.aroundme.OtherClasses.blur.BlurTransformation;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.PairUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.OtherClasses.callbacks2.ItemCallback;
import com.welvivia.aroundme.OtherClasses.holders.ContactViewHolder;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.Medias.AroundChatImageThumbline;
import com.welvivia.aroundme.Views.Medias.AroundFeedAudioThumbline;
import com.welvivia.aroundme.Views.Medias.ChatReplyLayout;
import com.welvivia.aroundme.Views.ResizableEmojiTextView;
import com.welvivia.aroundme.Views.TrendingProfilesView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.binders.ExploreSearchBinder;
import com.welvivia.aroundme.binders.HeadingOneBinder;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.AudioPlayer;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.likebutton.LikeButton;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnCreateContextMenuListener, ItemCallback {
    /**
     * Position of the post whose popup menu is being shown; -1 means none, and onCreateContextMenu
     * then builds nothing. The handlers in bindItemClicks set it right before calling
     * showContextMenu.
     */
    public int contextMenuPosition = -1;
    /**
     * Holds posts (GroupFeedData) and explore row objects side by side; every bind and view-type
     * lookup indexes it directly, and getItemCount reports 0 when it is null.
     */
    public ArrayList<Object> items;
    /**
     * Adapter-wide flag set by the constructor; onCreateContextMenu uses it to hide block and
     * delete for every post. bindFeedItem instead computes a local of the same name for each post
     * and passes that to the footer.
     */
    boolean isOwnFeed = false;
    /**
     * Cap for image post height in dp; bindFeedItem converts it to pixels before comparing. With
     * the default 550 and a density of 2, images are capped at 1100 px.
     */
    int maxImageHeight = 550;
    /**
     * When false, the comment and share buttons are hidden and posts get no click, long-press or
     * menu handlers.
     */
    boolean commentsEnabled = true;
    Activity activity;
    // downloaded media uris that arrived while their item was not bound, keyed by media id
    HashMap<Long, String> pendingUris = new HashMap<>();
    /**
     * Tied to the activity passed to the constructor, so its loads follow that activity's
     * lifecycle; it is also handed to ExploreSearchBinder.
     */
    RequestManager glide;
    /**
     * Width used for image sizing, read-more truncation and the text size estimate for text posts.
     */
    int screenWidth;
    /**
     * Receives onUserStateReset whenever a scroll event finds the first item fully visible.
     */
    private UserStateListener loadMoreListener;
    private int previousFirstVisibleItem, firstVisibleItem, lastVisibleItem;
    /**
     * While true, the scroll listener skips the top-of-list callback.
     */
    private boolean isLoading;


    /**
     * Stores the arguments, then attaches a scroll listener only when a RecyclerView is given;
     * binding works either way.
     */
    public FeedAdapter(Activity activity, ArrayList<Object> items, RecyclerView recyclerView, boolean isOwnFeed, int screenWidth) {
        this.screenWidth = screenWidth;
        this.isOwnFeed = isOwnFeed;
        this.activity = activity;
        glide = Glide.with(activity);
        this.items = items;

        //////// scrolling feed

        WeakReference<RecyclerView> ref = new WeakReference<>(recyclerView);
        // A null RecyclerView leaves the adapter without the top-of-list callback.
        if (recyclerView == null) return;

        // The list must use a LinearLayoutManager or a subclass; any other manager makes this cast
        // throw ClassCastException.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) ref.get().getLayoutManager();

        ref.get().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Holds the total item count from the layout manager, not the last visible
                // position.
                lastVisibleItem = linearLayoutManager.getItemCount();
                // Returns RecyclerView.NO_POSITION (-1) when no item is fully visible, so the
                // reset below fires only when item 0 is entirely on screen.
                firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                if (!isLoading) {
                    // scrolled back to the top
                    if (firstVisibleItem == 0) {

                        previousFirstVisibleItem = firstVisibleItem;

                        if (loadMoreListener != null) {
                            // Runs on every scroll event while item 0 stays fully visible, so it
                            // can be called many times in a row.
                            loadMoreListener.onUserStateReset();
                        }
                        isLoading = false;
                    }

                }
            }
        });

    }

    /**
     * Shows the post's tag as a name, icon and border colour taken from three parallel resource
     * arrays at the same index, so position must be valid in all three. getResourceId falls back
     * to -1 for an entry with no resource.
     */
    static void bindTag(Context activity, int position, ContactViewHolder selfChatViewHolder) {
        selfChatViewHolder.nameView.setText(activity.getResources().getStringArray(R.array.feed_tag_list)[position]);
        selfChatViewHolder.avatarView.setImageResource(
                activity.getResources().obtainTypedArray(R.array.feed_tag_icon).getResourceId(position, -1)
        );
        selfChatViewHolder.avatarView.setBorderColor(
                activity.getResources().getIntArray(R.array.feed_tag_color)[position]
        );
    }

    //////// feeds

    public static void shareFeed(Activity activity, boolean ownFeed, GroupFeedData feedToShare, boolean isLocallyAvailable) {
        // Three outcomes: a centred toast when the post is not stored locally, the forward path
        // for an own post, or a share dialog that receives the post as a Serializable argument.
        if (!isLocallyAvailable) {
            Toast toast = Toast.makeText(activity, "Feed not available locally", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else
            if (ownFeed) {
            FeedFullScreen.shareFeed(activity, feedToShare);
        }
        else {
            FeedShareDialog shareDialog = new FeedShareDialog();
            Bundle args = new Bundle();
            // The post travels to the dialog as a Serializable in its arguments bundle under
            // "feedToShare".
            args.putSerializable("feedToShare", feedToShare);
            shareDialog.setArguments(args);
            // The activity must be an AppCompatActivity to reach the support fragment manager;
            // another Activity type makes this cast throw.
            shareDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "share_feed_fargment");
        }
    }

    /**
     * Sends the new reaction (1, 0 or -1, as FeedItemClickListener computes it) to the server,
     * together with the signed-in user's id. LikeActionHandler receives the outcome and carries
     * reactType in the field it calls position, then reports the result to futureIMethod. A null
     * signed-in user makes the getUid call throw.
     */
    public static void toggleLike(Context context, int reactType, GroupFeedData data, ExtendedStringListener futureIMethod) {
        ServerRequests.postReaction(
                context, data.feedID,
                ServerRequests.buildParams("userId", TabbedActivity.getFirebaseUser().getUid(), "like", reactType),
                new LikeActionHandler(data, reactType, context, futureIMethod)
        );
    }

    /**
     * Adds or replaces one key in a JSON string. Null input starts from an empty object, so (null,
     * "a", 1) gives {"a":1}; text that is not valid JSON is returned unchanged.
     */
    public static String putJsonValue(String jsonObject, String key, Object value) {
        try {
            JSONObject json = jsonObject == null ? new JSONObject() : new JSONObject(jsonObject);
            json.put(key, value);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonObject;
        }
    }

    /**
     * Estimates how many lines text needs by measuring it as a single line and dividing by the
     * available width, rounding up: 900 px of text in a 400 px width gives ceil(2.25) = 3. Word
     * breaks and newlines are not taken into account.
     */
    public static int measureTextLines(String text, float defaultTextSize, int width) {
        float textSize = DimensionUtils.toPixelSize(defaultTextSize);

        Rect textBounds = new Rect();

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);


        float textWidth = textPaint.measureText(text);
        return (int) Math.ceil(textWidth / width);

    }

    /**
     * Always returns a non-null object: null input and unparsable JSON both give an empty one. A
     * string containing "<<>>" or FeedStore.SEPARATOR is read as the legacy key/value format, and
     * anything else as JSON.
     */
    public static JSONObject parseMetaData(String metaString) {
        if (metaString == null) {
            return new JSONObject();
        }
        try {
            return metaString.contains("<<>>") || metaString.contains(FeedStore.SEPARATOR) ?
                    parseLegacyMeta(metaString) : new JSONObject(metaString);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Legacy format: entries are joined by "<<>>", and each holds a key and a value joined by
     * FeedStore.SEPARATOR. An entry that does not split into exactly two parts is dropped, so a
     * trailing bare key is lost, and every value is stored as a string. String.split treats both
     * separators as regular expressions.
     */
    private static JSONObject parseLegacyMeta(String encodedMetaCode) {
        JSONObject jsonMeta = new JSONObject();
        if (encodedMetaCode == null) return jsonMeta;
        String[] splitCode = encodedMetaCode.split("<<>>");
        for (String memberCode : splitCode) {
            String[] memberKeyValue = memberCode.split(FeedStore.SEPARATOR);
            if (memberKeyValue.length == 2) {
                try {
                    jsonMeta.put(memberKeyValue[0], memberKeyValue[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonMeta;
    }

    /**
     * Picks a larger font for shorter text. Lines are estimated at 14 sp across textWidth, and a
     * bonus is added to the user's feed font size preference (default 16): 3 lines give 36, 7 give
     * 31, 15 give 24 and 25 give 16. A preference that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public static int computeTextSize(Context context, String text, int textWidth) {
        int textLines = measureTextLines(text, 14, textWidth);
        int fontSize = Integer.parseInt(PrefHelper.getString2(context, "pref_feed_font_size", "16"));

        if (textLines < 5) return fontSize + 20;
        else if (textLines < 10) return fontSize + 15;
        else if (textLines < 20) return fontSize + 8;
        else return fontSize;
    }

    public static boolean isGroupFeed(Object object) {
        return object instanceof GroupFeedData;
    }

    private void openUserProfile(GroupFeedData data, View internalForward) {
        Profile_Activity.start(activity, data.userData.user_id);
    }

    /**
     * Stops any playing audio before opening FeedFullScreen, which receives the author's name and
     * id plus the post's row as targetFeed.
     */
    public static void openFullScreen(Context activity, String user_id, String user_name, Long targetFeed) {
        AudioPlayer.stop();

        Intent in = new Intent(activity, FeedFullScreen.class);
        in.putExtra("username", user_name);
        in.putExtra("userid", user_id);
        in.putExtra("targetFeed", targetFeed);
        activity.startActivity(in);
    }

    public void setCommentsEnabled(boolean commentsEnabled) {
        this.commentsEnabled = commentsEnabled;
    }

    public void setMaxImageHeight(int maxImageHeight) {
        this.maxImageHeight = maxImageHeight;
    }

    public void setLoadMoreListener(UserStateListener userStateListener) {
        this.loadMoreListener = userStateListener;
    }

    /**
     * Tapping the post opens FeedFullScreen for the author with this post's row. Long-pressing it,
     * or tapping or long-pressing the popup button, saves position and opens the context menu that
     * onCreateContextMenu fills. The comment button inside the container opens the comments
     * dialog.
     */
    void bindItemClicks(View createForwardLayout, View subActionButton, final GroupFeedData data, final int position) {
        createForwardLayout.setOnCreateContextMenuListener(this);

        createForwardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFullScreen(activity, data.userid, data.username, data.feedRow);
            }
        });
        createForwardLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Must be set before showContextMenu, because the menu is built during that call
                // from contextMenuPosition.
                contextMenuPosition = position;
                view.showContextMenu();

                return true;
            }
        });

        // The comment button is looked up inside the container view, and clearListeners clears it
        // through the same lookup.
        View commentBtn = createForwardLayout.findViewById(R.id.commentFeedButton);
        commentBtn.setOnClickListener(view -> CommentsDialogFragment.showComments(activity, data.feedID));

        subActionButton.setOnCreateContextMenuListener(this);

        subActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contextMenuPosition = position;
                view.showContextMenu();
            }
        });

        subActionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                contextMenuPosition = position;
                view.showContextMenu();
                return true;
            }
        });

    }

    /**
     * isOwnFeed here says whether the signed-in user wrote this post, not the adapter field; own
     * posts hide the positive button holder. The comment label gets " • n" appended only when
     * replyCount is a positive number. Sharing is offered only when downloads are allowed and
     * comments are enabled.
     */
    void bindFooter(View footerView, boolean isOwnFeed, GroupFeedData data, int position) {
        if (isOwnFeed) {
            footerView.findViewById(R.id.positiveFeedButtonHolder).setVisibility(View.GONE);
        } else {
            footerView.findViewById(R.id.positiveFeedButtonHolder).setVisibility(View.VISIBLE);
        }

        if (!commentsEnabled) {
            footerView.findViewById(R.id.commentFeedButton).setVisibility(View.GONE);
        } else {
            footerView.findViewById(R.id.commentFeedButton).setVisibility(View.VISIBLE);
            ((TextView) footerView.findViewById(R.id.commentFeedTextView)).setText(
                    activity.getString(R.string.comment) + (data.replyCount == null || data.replyCount <= 0 ? "" : (" • " + data.replyCount))
            );
        }
        if (data.allowdownload != 0 && commentsEnabled) {
            footerView.findViewById(R.id.sharePost).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.sharePost).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareFeed(activity, isOwnFeed, data, data.isLocallyAvailable());
                }
            });
        } else {
            footerView.findViewById(R.id.sharePost).setVisibility(View.GONE);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Draws one 3 dp bar with progress 1 per seen item, followed by one bar with progress 0 per
     * unseen item. Every bar has weight 1, so they share the width equally: seen 2 and unseen 3
     * give five equal bars, the first two set to 1. When both counts are zero the layout is
     * hidden.
     */
    void bindProgressBars(LinearLayout progressLayout, int seen, int unseen) {
        if (seen == 0 && unseen == 0) {
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Old bars are removed first so a recycled holder does not keep the previous post's
            // bars.
            progressLayout.removeAllViews();
            for (int i = 0; i < seen; i++) {
                View view = inflater.inflate(R.layout.progress_bar_round, null);
                ProgressBar progressBar = view.findViewById(R.id.feedProgress);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(activity, 3), 1);
                progressBar.setLayoutParams(layoutParams);
                progressBar.setProgress(1);
                progressLayout.addView(progressBar);
            }

            for (int i = 0; i < unseen; i++) {
                View view = inflater.inflate(R.layout.progress_bar_round, null);
                ProgressBar progressBar = view.findViewById(R.id.feedProgress);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(activity, 3), 1);
                progressBar.setLayoutParams(layoutParams);
                progressBar.setProgress(0);
                progressLayout.addView(progressBar);
            }
        }

    }

    /**
     * Only swaps the list reference; the caller must notify the adapter of the change.
     */
    public void setItems(ArrayList<Object> feedsList) {
        items = feedsList;
    }

    /**
     * Called by the date decoration; the item at position must be a post, since it is cast to
     * GroupFeedData for its timestamp.
     */
    @Override
    public void bindHolder(DecoratorViewHolder holder, int position) {
        holder.decoratorText.setText(DateTagDecoration.formatDateLabel(((GroupFeedData) items.get(position)).timestamp));
    }

    /**
     * Decides whether a date label goes above a post. Non-post rows, posts from today and position
     * 0 never get one. Otherwise a non-null verdict from DateTagDecoration.getDateTagVisibility
     * wins, and failing that the post is compared with its neighbour, which must also be a post.
     */
    @Override
    public boolean shouldToggle(int position, boolean reverseLayout) {
        if (!isGroupFeed(items.get(position))) return false;

        Boolean aBoolean = DateTagDecoration.getDateTagVisibility(items.size(), position, reverseLayout, ((GroupFeedData) items.get(position)).timestamp);
        if (MessageFormatter.isToday(((GroupFeedData) items.get(position)).timestamp) || position == 0) return false;
        if (aBoolean != null) return aBoolean;

        // The preceding item in reading order: position - 1 normally and position + 1 when the
        // layout is reversed, so post 5 is compared with post 4 or with post 6.
        int previousPosition = position + (reverseLayout ? 1 : -1);
        if (!isGroupFeed(items.get(previousPosition))) return false;

        return DateTagDecoration.isDifferentDay(items.size(), position, reverseLayout, ((GroupFeedData) items.get(position)).timestamp, ((GroupFeedData) items.get(previousPosition)).timestamp);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Post types 0 (text) and 2 (audio) keep their own view type, while 1, 3 and 5 all share view
     * type 1, the image layout, so FeedViewHolder never receives 3 or 5 from here. Explore rows
     * map to 200, 300, 400 and 500. Any other post type or object gets 4, which builds the text
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (isGroupFeed(items.get(position))) {
            switch (((GroupFeedData) items.get(position)).type) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                case 5:
                    return 1;
            }
        } else {
            if (items.get(position) instanceof TrendingProfileData ) return 200;
            else if (items.get(position) instanceof Heading1Data) return 300;
            else if (items.get(position) instanceof TrendingTagData) return 400;
            else if (items.get(position) instanceof ExploreSearchViewData) return 500;
        }
        return 4;
    }

    /**
     * Null until initTrendingTagAdapter runs; rows of view type 400 need it both to create and to
     * bind.
     */
    TrendingTagsAdapter trendingTagAdapter;
    public TrendingTagsAdapter initTrendingTagAdapter(Activity activity) {
        return trendingTagAdapter = new TrendingTagsAdapter(activity);
    }

    /**
     * Calls showList once at creation; onBindViewHolder returns straight away for trending profile
     * rows, so nothing is bound to them afterwards.
     */
    public static class TrendingProfilesViewHolder extends RecyclerView.ViewHolder {
        TrendingProfilesView trendingProfilesView;
        public TrendingProfilesViewHolder(View itemView) {
            super(itemView);
            trendingProfilesView = itemView.findViewById(R.id.trendingProfilesView);
            trendingProfilesView.showList();
        }
    }

    /**
     * Null until initHeadingAdapter runs; heading rows (300) use it to create and bind.
     */
    HeadingOneBinder headingAdapter;
    public void initHeadingAdapter() {
        headingAdapter = new HeadingOneBinder();
    }

    /**
     * Null until initExploreSearch runs; search rows (500) use it to create and bind.
     */
    ExploreSearchBinder exploreSearchAdapter;
    public void initExploreSearch(View.OnClickListener extraClick, UserWholeData userData, ExploreSearchBinder.SearchListener searchListener) {
        exploreSearchAdapter = new ExploreSearchBinder(glide, extraClick, userData, searchListener);
    }

    /**
     * Posts go to bindFeedItem and other rows to the binder for their class; rows of an unknown
     * class are left as created.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isGroupFeed(items.get(position))) bindFeedItem(holder, (GroupFeedData) items.get(position), position);
        else {
            if (items.get(position) instanceof TrendingProfileData) {
                return;
            } else if (items.get(position) instanceof Heading1Data) {
                headingAdapter.bindViewHolder(holder, items.get(position), position);
            } else if (items.get(position) instanceof TrendingTagData){
                trendingTagAdapter.bindTagHolder(holder, items.get(position), position);
            } else if (items.get(position) instanceof ExploreSearchViewData) {
                exploreSearchAdapter.bindViewHolder(holder, items.get(position), position);
            }
        }
    }

    /**
     * Fills the popup menu for the post saved in contextMenuPosition, which must be a post. The
     * author is compared with the signed-in user. Own posts lose block, report and comment, and
     * the profile item is relabelled. For other authors the block item takes its label from the
     * author's block type, or is hidden when no user data is loaded. The adapter flag isOwnFeed
     * also hides block and delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (contextMenuPosition == -1) return;
        GroupFeedData data = ((GroupFeedData) items.get(contextMenuPosition));

        // Clearing first keeps items from an earlier inflation out of the menu.
        menu.clear();
        new MenuInflater(activity).inflate(R.menu.feed_pop_up, menu);

        menu.setHeaderTitle(
                data.userData != null ? UserNameTextView.getSpannedName(activity, data.userData) :
                        UserNameTextView.getSpannedNameByType(activity, -1, data.username)
        );
        menu.setQwertyMode(true);

        // if own feed
        if (data.userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            menu.findItem(R.id.block_post).setVisible(false);
            menu.findItem(R.id.report_post).setVisible(false);
            menu.findItem(R.id.comment_now).setVisible(false);
            menu.findItem(R.id.view_profile).setTitle("My profile");
        }
        else {
            if (data.userData != null) {
                menu.findItem(R.id.block_post).setTitle(UserDataManager.getBlockTagText(activity, data.userData.blockType));
            } else {
                menu.findItem(R.id.block_post).setVisible(false);
            }
        }

        if (isOwnFeed) {
            menu.findItem(R.id.block_post).setVisible(false);
            menu.findItem(R.id.delete_post).setVisible(false);
        }

    }


    /**
     * View types 200 to 500 build explore rows, and 300, 400 and 500 are delegated to binders that
     * must already be initialised. Every other type builds a feed post holder with the matching
     * stub.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 200) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbinder_trending_profiles_view_decorator, parent, false);
            return new TrendingProfilesViewHolder(view);
        } else if (viewType == 300) {
            return headingAdapter.createViewHolder(parent);
        } else if (viewType == 400) {
            return trendingTagAdapter.createTagViewHolder(parent);
        } else if (viewType == 500) {
            return exploreSearchAdapter.createViewHolder(parent);
        } else {
            int layoutRes = R.layout.single_feed_item_view;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

            return new FeedViewHolder(view, activity, viewType);
        }
    }

    /**
     * Detaching listeners here stops a recycled holder's old download and click callbacks from
     * acting on the post it showed before.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof FeedViewHolder) {
            ((FeedViewHolder) holder).clearListeners();
        }
    }

    /**
     * Holds one post's views. The constructor inflates exactly one ViewStub chosen by viewType,
     * and a stub can be inflated only once, so a holder keeps one layout for life. Fields that
     * belong to other layouts stay null: replyLayout exists only for text, imageThumbline and
     * thumbImage only for image types, and audioThumbline only for audio.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText, distanceText, locationText;
        public CircularImageView profileImage;
        public ResizableEmojiTextView feedText;
        public UserNameTextView userNameText;
        public FrameLayout feedContainer;
        public LikeButton likeButton;
        public ImageView negativeButton;
        int viewType;
        LinearLayout progressLayout;
        View relativeLayout;
        View contentView, textSection;
        ImageButton popupMenuButton;

        AroundChatImageThumbline imageThumbline;
        AroundFeedAudioThumbline audioThumbline;
        ChatReplyLayout replyLayout;

        ImageView forwardIndicator, thumbImage;
        ContactViewHolder selfChatView;

        ViewStub stubView;
        public FeedViewHolder(View itemView, Context activity, int viewType) {
            super(itemView);
            this.viewType = viewType;

            switch (viewType) {
                // default comes before case 0, so any unknown viewType, such as 4, gets the text
                // layout.
                default:
                case 0:
                    stubView = (ViewStub) itemView.findViewById(R.id.stubItemText);
                    contentView = stubView.inflate();
                    // For text posts the inflated stub itself is the text section; the media
                    // layouts look up a separate textSection view.
                    textSection = contentView;
                    replyLayout = textSection.findViewById(R.id.replySection);
                    break;
                case 1:
                    stubView = (ViewStub) itemView.findViewById(R.id.stubItemImage);
                    contentView = stubView.inflate();
                    imageThumbline = itemView.findViewById(R.id.ccImage);
                    thumbImage = imageThumbline.getImageView();
                    textSection = itemView.findViewById(R.id.textSection);
                    break;
                case 2:
                    stubView = (ViewStub) itemView.findViewById(R.id.stubItemAudio);
                    contentView = stubView.inflate();
                    audioThumbline = itemView.findViewById(R.id.audioSection);
                    textSection = itemView.findViewById(R.id.textSection);
                    break;
                case 3:
                case 5:
                    stubView = (ViewStub) itemView.findViewById(R.id.stubItemImage);
                    contentView = stubView.inflate();
                    imageThumbline = itemView.findViewById(R.id.ccImage);
                    thumbImage = imageThumbline.getImageView();
                    textSection = itemView.findViewById(R.id.textSection);
                    break;
            }

            TextView commentText = itemView.findViewById(R.id.commentFeedTextView);

            forwardIndicator = (ImageView) itemView.findViewById(R.id.cFeedForwardIndicator);

            locationText = (TextView) itemView.findViewById(R.id.locationText);
            MessageFormatter.tintCompoundDrawable(FeedAdapter.this.activity, locationText, 0, R.color.red_orange);

            distanceText = (TextView) itemView.findViewById(R.id.distanceText);
            MessageFormatter.tintCompoundDrawable(FeedAdapter.this.activity, distanceText, 0, R.color.colorAccent);

            popupMenuButton = itemView.findViewById(R.id.popup_menu);
            feedContainer = itemView.findViewById(R.id.cView);
            // feedText is searched only inside the inflated stub, so each layout must contain its
            // own cText.
            feedText = (ResizableEmojiTextView) contentView.findViewById(R.id.cText);

            profileImage = itemView.findViewById(R.id.cProfileImage);
            userNameText = itemView.findViewById(R.id.cUserNameText);

            timeText = itemView.findViewById(R.id.cTimeText);

            progressLayout = itemView.findViewById(R.id.progressLayout);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);

            // The tag chip is wrapped once here, and bindTag later writes into the same view
            // through a new wrapper on each bind.
            selfChatView = new ContactViewHolder(itemView.findViewById(R.id.self_chatView));

            selfChatView.dismissView.setVisibility(View.GONE);
            selfChatView.resize(activity, true);

            likeButton = itemView.findViewById(R.id.positiveFeedButton);
            negativeButton = itemView.findViewById(R.id.negativeFeedButton);
        }

        /**
         * Removes the listeners that bindFeedItem, bindItemClicks and bindFooter attach, plus the
         * media download listener that matches the view type; text holders have no download
         * listener. The reaction button listeners are not cleared here but replaced on every bind.
         */
        void clearListeners() {
            userNameText.setOnClickListener(null);
            profileImage.setOnClickListener(null);
            feedContainer.findViewById(R.id.commentFeedButton).setOnClickListener(null);
            feedContainer.setOnClickListener(null);
            popupMenuButton.setOnClickListener(null);
            relativeLayout.findViewById(R.id.sharePost).setOnClickListener(null);

            switch (viewType) {
                case 1:
                case 3:
                case 5:
                    imageThumbline.setSecondaryFileDownloadListener(null);
                    break;
                case 2:
                    audioThumbline.setSecondaryFileDownloadListener(null);
                    break;
            }
        }
    }

    /**
     * Binds one post in a fixed order. Text size, tag, reaction buttons, location and distance,
     * avatar, time, forward mark, name and profile clicks come first. Then the type-specific body
     * is bound, and last the click handlers, progress bars and footer. Metadata is parsed once and
     * shared by the image sizing and text styling steps.
     */
    public void bindFeedItem(@NonNull RecyclerView.ViewHolder holder, GroupFeedData data, int position) {
        FeedViewHolder feedViewHolder = (FeedViewHolder) holder;

        // Non-text posts take the font size preference directly, and their emoji are 6 sp larger
        // before conversion to pixels: the default "16" gives 16 sp text and emoji sized from 22.
        // Text posts get their size from computeTextSize further down.
        if (data.type != 0) {
            String defaultFontSize = PrefHelper.getString2(activity, "pref_feed_font_size", "16");
            int textSize = Integer.parseInt(defaultFontSize);
            TextView feedText = feedViewHolder.itemView.findViewById(R.id.cText);
            feedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            feedViewHolder.feedText.setEmojiSize(DimensionUtils.toPixelSize(textSize + 6));
        }


        bindTag(activity, data.tagType, new ContactViewHolder(feedViewHolder.itemView.findViewById(R.id.self_chatView)));

        // One listener per bind captures this post and holder and serves both reaction buttons.
        FeedItemClickListener clickListener = new FeedItemClickListener(this, data, feedViewHolder);
        feedViewHolder.likeButton.setCustomOnClickListener(clickListener);
        feedViewHolder.negativeButton.setOnClickListener(clickListener);

        bindReactionButtons(activity, feedViewHolder.likeButton, feedViewHolder.negativeButton, data.reactStatus);

        feedViewHolder.locationText.setText(data.location);

        // Distance is shown only when loc is set and not exactly 0,0. It is measured from the
        // saved location to data.latitude and data.longitude, and Location.distanceTo gives
        // metres.
        if (data.loc != null && !(data.loc.latitude == 0 && data.loc.longitude == 0)) {
            Location location = new Location("");
            location.setLatitude(data.latitude);
            location.setLongitude(data.longitude);
            feedViewHolder.distanceText.setVisibility(View.VISIBLE);
            feedViewHolder.distanceText.setText(MessageFormatter.formatDistance(activity, HotspotUtils.getSavedLocation(activity).distanceTo(location)));
        } else feedViewHolder.distanceText.setVisibility(View.GONE);

        // Posts without loaded user data show the default avatar.
        if (data.userData != null) {
            UserDataManager.loadUserAvatar(glide, feedViewHolder.profileImage, data.userData, false);
        } else glide.load(R.drawable.default_user).into(feedViewHolder.profileImage);

        String timeString = MessageFormatter.formatChatTime(activity, data.timestamp, true);
        feedViewHolder.timeText.setText(timeString);

        // The time label turns blue when the formatted text starts with 'J' and grey otherwise; an
        // empty label would make charAt throw.
        if (timeString.charAt(0) == 'J') feedViewHolder.timeText.setTextColor(ContextCompat.getColor(activity, R.color.blue_500));
        else feedViewHolder.timeText.setTextColor(ContextCompat.getColor(activity, R.color.grey_600));

        // A post whose userid differs from realUserId shows the forward indicator.
        if (!data.userid.equals(data.realUserId)) {
            MessageFormatter.tintImageView(activity, feedViewHolder.forwardIndicator, R.color.grey_600);
            feedViewHolder.forwardIndicator.setVisibility(View.VISIBLE);
        } else feedViewHolder.forwardIndicator.setVisibility(View.GONE);

        // Without user data the name type falls back to 1 and the name to data.username.
        feedViewHolder.userNameText.setNameByType(data.userData != null ? data.userData.type : 1,
                data.userData != null && data.userData.user_name != null ? data.userData.user_name : data.username);

        // Default text background. It also decides the text colour: a background equal to it gets
        // the accent colour instead of white.
        int defaultColor = ContextCompat.getColor(activity, R.color.grey_100);
        // Profile clicks are attached only when user data exists; onViewRecycled clears them, so
        // otherwise a recycled holder has none.
        if (data.userData != null) {
            View.OnClickListener onClickListener = view -> openUserProfile(data, view);
            feedViewHolder.userNameText.setOnClickListener(onClickListener);
            feedViewHolder.profileImage.setOnClickListener(onClickListener);
        }


        JSONObject jsonObject = parseMetaData(data.metaData);

        // Only types 1 and 3 are resized. computeSizeByHeight turns the stored resolution and
        // screenWidth into a size whose second entry is the height, and that height is capped at
        // maxImageHeight: with a cap of 1100 px, a height of 1400 becomes 1100. A missing
        // resolution leaves the layout height as it was.
        if (data.type == 1 || data.type == 3) {
            int[] resolution = null;

            try {
                resolution = feedViewHolder.imageThumbline.computeSizeByHeight(jsonObject.getString(FeedStore.resolutionKey), screenWidth);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RelativeLayout.LayoutParams imageViewParam = ((RelativeLayout.LayoutParams) feedViewHolder.imageThumbline.getLayoutParams());

            if (resolution!=null) {
                int scaledHeight = resolution[1];
                int maxHeight = com.github.vipulasri.timelineview.Utils.dpToPx(maxImageHeight, activity);
                imageViewParam.height = scaledHeight > maxHeight ? maxHeight : scaledHeight;
            }
            feedViewHolder.imageThumbline.setLayoutParams(imageViewParam);
            // FIT_CENTER when a resolution is stored, CENTER_CROP otherwise.
            feedViewHolder.imageThumbline.getImageView().setScaleType(jsonObject.has(FeedStore.resolutionKey) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        }

        switch (data.type){
            case 0: // text

                feedViewHolder.replyLayout.hideDismissButton();
                feedViewHolder.replyLayout.setCornerRadius(activity, 0);

                if (data.feedLinkData != null) {
                    feedViewHolder.replyLayout.setVisibility(View.VISIBLE);
                    feedViewHolder.replyLayout.bindReply(data.feedLinkData, false);
                } else feedViewHolder.replyLayout.setVisibility(View.GONE);


                int mFtColor;
                // set style
                try {
                    // background
                    if (!jsonObject.has(FeedStore.feedBgColorKey)) throw new Exception();
                    // A missing background key and an unparsable colour string both end in the
                    // catch below, which applies the default background and accent text colour. A
                    // stored colour such as #FF0000 gets white text.
                    int bgColorInt = Color.parseColor(jsonObject.getString(FeedStore.feedBgColorKey));
                    feedViewHolder.textSection.setBackgroundColor(bgColorInt);

                    mFtColor = ContextCompat.getColor(activity, bgColorInt == defaultColor ? R.color.arnd_text_color_accent : R.color.white);
                    feedViewHolder.feedText.setTextColor(mFtColor);
                } catch (Exception e) {
                    e.printStackTrace();
                    mFtColor = ContextCompat.getColor(activity, R.color.arnd_text_color_accent);
                    feedViewHolder.textSection.setBackgroundColor(defaultColor);
                    feedViewHolder.feedText.setTextColor(mFtColor);
                }

                try {
                    // font
                    if (!jsonObject.has(FeedStore.feedTextFontKey)) throw new Exception();
                    // Loads the font named in the metadata from assets/fonts; a missing key or an
                    // asset that cannot be loaded falls back to fonts/Roboto.ttf.
                    Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/" + jsonObject.getString(FeedStore.feedTextFontKey));
                    feedViewHolder.feedText.setTypeface(typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                    Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto.ttf");
                    feedViewHolder.feedText.setTypeface(typeface);
                }

                feedViewHolder.feedText.setTextWithReadMore(data.text, screenWidth);

                bindReactionButtons(activity, feedViewHolder.likeButton, feedViewHolder.negativeButton, data.reactStatus);

                // Available width is the screen minus 8 dp on each side; with screenWidth 1080 and
                // a density of 2 that is 1048 px, which computeTextSize uses to count lines.
                int textMaxWidth = screenWidth - (2 * DimensionUtils.dpToPx(null, 8));
                int defaultFontSize = computeTextSize(activity, data.text, textMaxWidth);
                feedViewHolder.feedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);

                feedViewHolder.feedText.setEmojiSize(DimensionUtils.toPixelSize(defaultFontSize + 6));

                break;
            case 1: // image
                feedViewHolder.imageThumbline.setMediaType(data.type);
                feedViewHolder.imageThumbline.setPostType(1);

                // A https URI means the image is still remote. A blurred preview from semi_uri is
                // shown along with the file size, and the download result is awaited through the
                // listener below. Any other URI is a local file and is loaded directly.
                if (MessageFormatter.LinkHelper.isHttpsUrl(data.uri)) {
                    ((RequestBuilder) glide.load(Uri.parse(data.semi_uri))
                            .transform(new BlurTransformation(activity))).into(feedViewHolder.thumbImage);

                    feedViewHolder.imageThumbline.setSizeText(MessageFormatter.formatFileSize(data.mediaSize));
                    feedViewHolder.imageThumbline.setSizeTextVisible(true);

                    String mediaUri = data.uri;
                    feedViewHolder.imageThumbline.setSecondaryFileDownloadListener(new LongStringCallback() {

                        @Override
                        public void onPairAdded(long key, String valueFile) {
                            // If position is still in range and the media id matches, the local
                            // path replaces data.uri and the item is rebound, so the next bind
                            // takes the local branch. Otherwise the path waits in pendingUris
                            // under its media id.
                            if (position < items.size() && data.media_id == key) {
                                data.uri = valueFile;
                                feedViewHolder.imageThumbline.setLocallyAvailable(true);
                                notifyItemChanged(position);
                            } else pendingUris.put(key, valueFile);
                        }

                        @Override
                        public void onPairRemoved(long key, String oldValueObject) {
                            PairUtils.applyPair(this, key, oldValueObject);
                        }
                    });

                    // A pending uri is used once: it is applied directly, removed,
                    // and the download is skipped.
                    if (pendingUris.get(data.media_id) != null) {
                        data.uri = pendingUris.remove(data.media_id);
                        glide.load(Uri.parse(data.uri)).into(feedViewHolder.thumbImage);
                        feedViewHolder.imageThumbline.setLocallyAvailable(true);
                    } else {
                        feedViewHolder.imageThumbline.downloadMedia(data.media_id, data.uri, 1, data.ifseen);
                        feedViewHolder.imageThumbline.setLocallyAvailable(Boolean.FALSE);
                    }
                } else {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inSampleSize = 2;
                    (glide.load(Uri.parse(data.uri))).into(feedViewHolder.thumbImage);
                    feedViewHolder.imageThumbline.setLocallyAvailable(true);
                }

                feedViewHolder.imageThumbline.setImageScaleType(false);

                String imageCaption = data.text;

                // A caption is shown only when it is non-null, non-empty and not the literal text
                // "null".
                if (imageCaption != null && !imageCaption.equals("") && !data.text.equals("null")) {
                    feedViewHolder.textSection.setVisibility(View.VISIBLE);
                    feedViewHolder.feedText.setTextWithReadMore(data.text, screenWidth);
                } else feedViewHolder.textSection.setVisibility(View.GONE);
                break;
            case 2: // audio
                // Same remote/local split as images. A https URI is downloaded unless a path is
                // already waiting in pendingUris, while a local URI goes straight to the audio
                // view.
                if (MessageFormatter.LinkHelper.isHttpsUrl(data.uri)) {
                    feedViewHolder.audioThumbline.setSizeText(MessageFormatter.formatFileSize(data.mediaSize));
                    feedViewHolder.audioThumbline.setSizeTextHidden(true);

                    String mediaUri = data.uri;
                    feedViewHolder.audioThumbline.setSecondaryFileDownloadListener(new LongStringCallback() {
                        @Override
                        public void onPairAdded(long key, String valueFile) {
                            if (position < items.size() && data.media_id == key) {
                                data.uri = valueFile;
                                feedViewHolder.audioThumbline.setLocallyAvailable(true);
                                notifyItemChanged(position);
                            } else pendingUris.put(key, valueFile);
                        }

                        @Override
                        public void onPairRemoved(long key, String value) {
                            PairUtils.applyPair(this, key, value);
                        }
                    });

                    // A waiting path is used once: it is removed from pendingUris and applied
                    // without downloading.
                    if (pendingUris.get(data.media_id) != null) {
                        data.uri = pendingUris.remove(data.media_id);
                        feedViewHolder.audioThumbline.setAudioUri(data.uri);
                        feedViewHolder.audioThumbline.setLocallyAvailable(Boolean.TRUE);
                    } else {
                        feedViewHolder.audioThumbline.downloadFile(data.media_id, data.uri, data.type, false);
                        feedViewHolder.audioThumbline.setLocallyAvailable(Boolean.FALSE);
                    }

                } else {
                    feedViewHolder.audioThumbline.setAudioUri(data.uri);
                    feedViewHolder.audioThumbline.setLocallyAvailable(Boolean.TRUE);
                }

                String audioCaption = data.text;
                if (audioCaption != null && !audioCaption.equals("") && !data.text.equals("null")) {
                    feedViewHolder.textSection.setVisibility(View.VISIBLE);
                    feedViewHolder.feedText.setTextWithReadMore(data.text, screenWidth);
                } else feedViewHolder.textSection.setVisibility(View.GONE);
                break;
            case 3:
            case 5:
                // The semi_uri preview is loaded first for both types. Remote URIs that are not
                // Tenor links are downloaded. Tenor links and local URIs are marked available as
                // they are, and only type 5 then loads the full URI over the preview.
                glide.load(Uri.parse(data.semi_uri)).into(feedViewHolder.thumbImage);
                feedViewHolder.imageThumbline.setMediaType(data.type);
                feedViewHolder.imageThumbline.setPostType(1);

                if (MessageFormatter.LinkHelper.isHttpsUrl(data.uri) && !MessageFormatter.LinkHelper.isTenorUrl(data.uri)) {
                    feedViewHolder.imageThumbline.setSizeText(MessageFormatter.formatFileSize(data.mediaSize));
                    feedViewHolder.imageThumbline.setSizeTextVisible(true);

                    String mediaUri = data.uri;
                    feedViewHolder.imageThumbline.setSecondaryFileDownloadListener(new LongStringCallback() {
                        @Override
                        public void onPairAdded(long key, String valueFile) {
                            // Here a finished download only updates the data and its availability,
                            // without rebinding the item as the image and audio cases do.
                            if (position < items.size() && data.media_id == key) {
                                data.uri = valueFile;
                                feedViewHolder.imageThumbline.setLocallyAvailable(true);
                            } else pendingUris.put(key, valueFile);
                        }

                        @Override
                        public void onPairRemoved(long key, String value) {
                            PairUtils.applyPair(this, key, value);
                        }
                    });

                    if (pendingUris.get(data.media_id) != null) {
                        // Replays the waiting path through the listener just registered. The key
                        // is this post's media id, so it takes the matching branch whenever
                        // position is in range, and the entry is removed afterwards.
                        feedViewHolder.imageThumbline.getSecondaryFileDownloadListener().onPairAdded(data.media_id, pendingUris.get(data.media_id));
                        pendingUris.remove(data.media_id);
                    } else {
                        feedViewHolder.imageThumbline.downloadMedia(data.media_id, data.uri, data.type, data.ifseen);
                        feedViewHolder.imageThumbline.setLocallyAvailable(false);
                    }
                } else {
                    if (data.type == 5) {
                        glide.load(Uri.parse(data.uri)).into(feedViewHolder.thumbImage);
                    }
                    feedViewHolder.imageThumbline.setLocallyAvailable(true);
                }

                feedViewHolder.imageThumbline.setImageScaleType(false);

                String mediaCaption = data.text;
                if (mediaCaption != null && !mediaCaption.equals("") && !data.text.equals("null")) {
                    feedViewHolder.textSection.setVisibility(View.VISIBLE);
                    feedViewHolder.feedText.setTextWithReadMore(data.text, screenWidth);
                } else feedViewHolder.textSection.setVisibility(View.GONE);
                break;
        }

        // Per-post ownership for the footer; it shadows the adapter field of the same name.
        boolean isOwnFeed = data.userid.equals(TabbedActivity.getFirebaseUser().getUid());
        // With comments disabled the popup button is hidden and the post is not clickable, so the
        // context menu cannot be opened.
        if (commentsEnabled) bindItemClicks(feedViewHolder.feedContainer, feedViewHolder.popupMenuButton, data, position);
        else {
            feedViewHolder.popupMenuButton.setVisibility(View.GONE);
            feedViewHolder.feedContainer.setClickable(Boolean.FALSE);
        }
        bindProgressBars(feedViewHolder.progressLayout, data.seen, data.unseen);

        bindFooter(feedViewHolder.relativeLayout, isOwnFeed, data, position);
    }


    //feed actions

    public static void bindReactionButtons(Context context, LikeButton likeButton, ImageView negativeButton, int reactStatus) {
        likeButton.setLiked(reactStatus == 1);
        negativeButton.setSelected(reactStatus == -1);
        negativeButton.setImageResource(reactStatus == -1 ? R.drawable.ic_thumbs_up_filled_fg : R.drawable.ic_thumbs_up_outline_fg);
    }
}
