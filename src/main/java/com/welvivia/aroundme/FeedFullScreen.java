/*
 * Shows one poster's posts full screen as a swipeable sequence that advances by itself, one page
 * per post, loaded from FeedStore oldest first. onCreate loads the posts and picks a start page
 * with findStartPosition, then setupPager builds the pager and one progress bar per post. On every
 * page change loadPage either starts a Timer-driven count for text, image and GIF posts or hands a
 * controller to the page's video or audio view, and both paths end in advanceToNext. The shared
 * paused flag, set by setPaused and cleared by clearPauseFlag, freezes that count while the menu,
 * comments, bottom sheet, chat input or expanded caption has focus. When the poster is known and
 * is not the signed-in user, the screen offers like, reply and comment actions and an inline chat
 * input whose unsent text is kept per recipient in the static drafts map; the poster instead gets
 * a bottom sheet with reaction, seen and comment counts.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatInputData;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.PairUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.OtherClasses.holders.ContactViewHolder;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.AroundChatInputSection;
import com.welvivia.aroundme.Views.CustomMakers.FeedFullView.FeedFullViewController;
import com.welvivia.aroundme.Views.CustomMakers.FeedFullView.FeedViewControllerView;
import com.welvivia.aroundme.Views.CustomMakers.FeedViewPager;
import com.welvivia.aroundme.Views.CustomMakers.SwipeToCommentView;
import com.welvivia.aroundme.Views.CustomMakers.TextTruncator;
import com.welvivia.aroundme.Views.Medias.AroundCircularImageView;
import com.welvivia.aroundme.Views.Medias.AroundDownloadAudioView;
import com.welvivia.aroundme.Views.Medias.AroundDownloadGifView;
import com.welvivia.aroundme.Views.Medias.AroundDownloadImageView;
import com.welvivia.aroundme.Views.Medias.AroundDownloadVideoView;
import com.welvivia.aroundme.Views.Medias.ChatReplyLayout;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.Comments.CommentsDialogFragment;
import com.welvivia.aroundme.feed.FeedListFragment;
import com.welvivia.aroundme.listeners.feed.FeedScrollTracker;
import com.welvivia.aroundme.loaders.FeedReactionLoader;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.NetworkUtils;
import com.welvivia.aroundme.util.ViewAnimations;
import com.welvivia.likebutton.LikeButton;
import com.welvivia.sticker_view.sticker.StickerFragment;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FeedFullScreen extends AppCompatActivity
        implements FeedViewPager.FeedViewPagerListener {
    /**
     * Static, so drafts outlive this activity and every instance shares them, keyed by the
     * recipient's user id. saveDraft stores an entry only when the text is not blank and removes
     * it otherwise, and showChatInput reads it back to refill the input.
     */
    public static HashMap<String, ChatInputData> drafts = new HashMap<>();
    /**
     * Row of the post to open, read from the "targetFeed" extra; it is -1 when that extra is
     * absent. buildIntent never sets it, so a screen started through buildIntent matches its
     * target only by feedId.
     */
    Long targetFeedRow;
    EmojiLayout emojiLayout;
    DisplayMetrics displayMetrics;
    int screenWidth;
    /**
     * Top padding that keeps page content below the toolbar, progress bar row and location line; 0
     * means applyHeaderPadding has not computed it yet.
     */
    int headerPadding;
    FeedPagerAdapter pagerAdapter;
    /**
     * Created anew by every startTimer because a cancelled java.util.Timer cannot schedule again;
     * stopTimer cancels it.
     */
    Timer autoAdvanceTimer;
    RequestManager glideManager;
    UserWholeData user;
    AroundCircularImageView userImage;
    RecyclerView actionRecyclerView;
    ContactListAdapter feedAdapter;
    TextView responseCountView;
    TextView seenCountView;
    TextView commentsCountView;
    TextView noItemTextView;
    FeedViewControllerView controllerView;
    FeedViewPager viewPager;
    Toolbar toolbar;
    TextView locationView;
    UserNameTextView userNameView;
    View userDetailsView;
    TextView timeView;
    LinearLayout progressLayout;
    ProgressBar progressBar;
    View controlSection;
    View reactionArea;
    LikeButton likeButton;
    TextView captionView;
    FeedReactionLoader commentsLoader;
    /**
     * Starts as the "feedID" extra that findStartPosition matches against, but instantiateItem
     * later overwrites it with the id of each page it creates.
     */
    String feedId;
    Menu optionsMenu;
    String userId;
    LinearLayoutManager layoutManager;
    ContactViewHolder tagView;
    View replyButton;
    View commentButton;
    AroundChatInputSection chatInputSection;
    SwipeToCommentView swipeView;
    /**
     * Page shown before the latest change; onPageSelected fills that page's bar and only then
     * moves this to the new position.
     */
    int currentIndex;
    /**
     * Page to open first; stays 0 when findStartPosition matches nothing in either pass.
     */
    int startIndex = 0;
    ArrayList<GroupFeedData> feeds = new ArrayList<>();
    /**
     * Video view of the page being played, found by its "pageView_<position>" tag; releaseMedia
     * stops it and sets it to null so the next loadPage looks the view up again.
     */
    AroundDownloadVideoView videoView;
    AroundDownloadAudioView audioView;
    private LinearLayout bottomSheetLayout;
    private CoordinatorLayout bottomSheetLayoutHolder;
    private LinearLayout bottomSheetHead;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Set only by the first pass of findStartPosition; onCreate closes the screen when a target
     * was requested and this stays false.
     */
    boolean targetFound = false;
    /**
     * Raised by the timer thread on each unpaused tick and divided by 10 in the handler, so a
     * value of 10 means the page is complete.
     */
    float progressValue = 0.0f;
    boolean timerRunning = false;
    /**
     * While true the timer keeps running but skips its ticks, so the current bar freezes at its
     * value; setPaused sets it and clearPauseFlag clears it.
     */
    boolean paused = false;
    /**
     * Created while the activity is constructed, so the handler belongs to that thread's looper;
     * the Timer's background thread only sends message 1, and the view updates in updateProgress
     * run here instead of on the timer thread.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FeedFullScreen feedFullScreen = FeedFullScreen.this;
            feedFullScreen.updateProgress(feedFullScreen.progressValue / 10.0f);
        }
    };
    /**
     * True once loadPage has started a page, so the next loadPage releases the previous media
     * first. It drops back to false when a video or audio page's view is missing or its file is
     * not local, which lets instantiateItem adopt that view and retry.
     */
    boolean pageRestored = false;
    /**
     * Set while the full caption is open; onResume then leaves the timer paused.
     */
    boolean pageHidden = false;
    /**
     * Handed to TextTruncator with each caption. onObjectRemoved freezes the timer, stops video
     * and audio and hides the like, reply and comment buttons; onObjectAdded resumes the timer and
     * rebuilds the actions through updateActions, and handleBackPress calls it after collapsing
     * the caption.
     */
    ObjectListener readMoreListener = new ObjectListener() {
        @Override
        public void onObjectAdded(Object object) {
            FeedFullScreen.this.clearPauseFlag();
            FeedFullScreen.this.updateActions(null);
            FeedFullScreen.this.pageHidden = false;
        }

        @Override
        public void onObjectRemoved(Object object) {
            FeedFullScreen.this.applyHeaderPadding();
            FeedFullScreen.this.setPaused(true);
            FeedFullScreen.this.likeButton.setVisibility(View.GONE);
            FeedFullScreen.this.replyButton.setVisibility(View.GONE);
            FeedFullScreen.this.commentButton.setVisibility(View.GONE);
            FeedFullScreen.this.pageHidden = true;
        }
    };
    /**
     * Feeds the reactions list in the poster's bottom sheet. loadComments restarts loader 98977
     * with a bundle holding "feedID" and "commentCount"; onCreateLoader keeps the count for
     * onLoadFinished and builds a FeedReactionLoader for that post, replacing commentsLoader each
     * time.
     */
    LoaderManager.LoaderCallbacks commentsLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        int commentCount;

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            this.commentCount = args.getInt("commentCount", 0);
            FeedFullScreen.this.commentsLoader = new FeedReactionLoader(FeedFullScreen.this.getApplicationContext(), args.getString("feedID"), FeedFullScreen.this.responseCountView, FeedFullScreen.this.seenCountView);
            return FeedFullScreen.this.commentsLoader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // The list is replaced in place because feedAdapter holds this same commentList
            // instance; the empty text shows only when no reactions came back. Reaction and seen
            // totals come from static fields of FeedReactionLoader, while the comment total is the
            // count passed in the bundle.
            ArrayList<UserWholeData> newReactionList = (ArrayList) data;
            FeedFullScreen.this.commentList.clear();
            FeedFullScreen.this.commentList.addAll(newReactionList);
            FeedFullScreen.this.feedAdapter.notifyDataSetChanged();
            if (FeedFullScreen.this.commentList.size() < 1) {
                FeedFullScreen.this.noItemTextView.setVisibility(View.VISIBLE);
            } else {
                FeedFullScreen.this.noItemTextView.setVisibility(View.GONE);
            }
            FeedFullScreen.this.responseCountView.setText(String.valueOf(FeedReactionLoader.reactionCount));
            FeedFullScreen.this.seenCountView.setText(String.valueOf(FeedReactionLoader.seenCount));
            FeedFullScreen.this.commentsCountView.setText(String.valueOf(this.commentCount));
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };
    /**
     * Declared after the callbacks that use it, which works because they only touch it when the
     * loader reports back, long after construction.
     */
    ArrayList<UserWholeData> commentList = new ArrayList<>();

    /**
     * Puts the post id under "feedID" and the poster under "userid", the two string keys onCreate
     * reads.
     */
    public static Intent buildIntent(Context context, String ownerId, String targetFeedId) {
        Intent intent = new Intent(context, FeedFullScreen.class);
        intent.putExtra("feedID", targetFeedId);
        intent.putExtra("userid", ownerId);
        return intent;
    }

    public static void start(Context context, String ownerId, String targetFeedId) {
        context.startActivity(buildIntent(context, ownerId, targetFeedId));
    }

    /**
     * Wraps a post as a single chat message with zeroed sender, type, schedule, expiry and media
     * fields, no text and no URLs, and a reply preview built from the post. The message goes to
     * ChatForwardActivity in a bundle under "ARRAYLIST", with "isAFeedShare" set to true.
     */
    public static void shareFeed(Context context, GroupFeedData feed) {
        ArrayList<GroupChatData> messages = new ArrayList<>();
        GroupChatData data = new GroupChatData();
        data.reply_id = null;
        data.chatSchedule = 0L;
        data.chatExpire = 0;
        data.sender = 0;
        data.type = 0;
        data.timestamp = System.currentTimeMillis();
        data.msg = null;
        data.msgseen = 0;
        data.temp_url = null;
        data.final_url = null;
        data.media_id = 0L;
        data.chatReply = ChatReplyData.getReplyDataFromFeedData(context, feed);
        messages.add(data);
        Intent intent = new Intent(context, ChatForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARRAYLIST", messages);
        bundle.putBoolean("isAFeedShare", true);
        intent.putExtra("BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * Opens the inline reply box over the current page: it freezes the timer, pauses the page's
     * media, refills any saved draft for this poster and quotes the current post as the reply. It
     * reads user.user_id, so the poster must be known; updateActions only wires the path that
     * leads here when it is.
     */
    void showChatInput() {
        setPaused(true);
        pauseCurrentMedia();
        ChatInputData previousData = getDraft(this.user.user_id);
        if (previousData != null) {
            this.chatInputSection.getEditTextView().setText(previousData.text);
        }
        this.chatInputSection.replyLayout.setReplyDataFromFeed(this.feeds.get(this.viewPager.getCurrentItem()));
        this.chatInputSection.replyLayout.hideDismissButton();
        this.chatInputSection.getEditTextView().requestFocus();
        // The swipe view and control section stay hidden while typing; dismissInput brings the
        // control section back according to the swipe view's lock.
        ViewAnimations.popInWithFlag(this.chatInputSection, 200, false);
        this.swipeView.setVisibility(View.GONE);
        this.controlSection.setVisibility(View.GONE);
    }

    /**
     * Starts the page at position. Text (0) and GIF (5) pages, and image (1) pages already on
     * disk, start the shared timer. Video (3) and audio (2) pages instead give that page's
     * progress bar to a FeedFullViewController whose onObjectAdded moves to the next page. Each
     * page that starts is marked seen; unknown types only set their bar to 0.
     */
    void loadPage(int position) {
        // Cancels the previous page's timer first, so two pages never count at once.
        stopTimer();
        // Skipped on the first call and after a video or audio page reset pageRestored, because
        // then the cached view may be the one instantiateItem just assigned for this position and
        // must not be dropped.
        if (this.pageRestored) {
            releaseMedia();
        }
        this.pageRestored = true;
        if (this.feeds.get(position).type == 0) {
            startPageProgress(position);
            markSeen(position);
            return;
        }
        if (this.feeds.get(position).type == 1) {
            if (this.feeds.get(position).isLocallyAvailable()) {
                startPageProgress(position);
                markSeen(position);
                return;
            }
            // The image is not on disk yet, so the bar stays at 0 and pageRestored stays true. The
            // image's onPairAdded callback calls showPageIfCurrent to try again.
            setPageProgress(position, 0.0f);
        } else if (this.feeds.get(position).type == 3) {
            AroundDownloadVideoView aroundDownloadVideoView = this.videoView;
            // The cached view is reused only if its tag names this position; otherwise the pager
            // is searched, which returns null while that page's view does not exist yet.
            if (aroundDownloadVideoView == null || !aroundDownloadVideoView.getTag().equals("pageView_" + position)) {
                this.videoView = (AroundDownloadVideoView) this.viewPager.findViewWithTag("pageView_" + position);
            }
            AroundDownloadVideoView pageVideoView = this.videoView;
            // A missing view or a file that is not local sets pageRestored back to false;
            // instantiateItem or the view's download callback later calls showPageIfCurrent to
            // retry.
            if (pageVideoView == null || !pageVideoView.locallyAvailable) {
                this.pageRestored = false;
                setPageProgress(position, 0.0f);
                return;
            }
            FeedFullViewController controller = pageVideoView.getController();
            controller.setListener(new ObjectListener() {
                @Override
                public void onObjectAdded(Object object) {
                    FeedFullScreen.this.advanceToNext();
                }

                @Override
                public void onObjectRemoved(Object object) {
                    ObjectActions.applyObject(this, object);
                }
            });
            // Bar at the same index in progressLayout; setupPager adds one bar per post in list
            // order.
            controller.setProgressBar((ProgressBar) this.progressLayout.getChildAt(position));
            // Rewinds first, so returning to a video page plays it again from the start.
            this.videoView.getVideoView().seekTo(0);
            this.videoView.playVideo();
            markSeen(position);
        } else if (this.feeds.get(position).type == 2) {
            AroundDownloadAudioView aroundDownloadAudioView = this.audioView;
            if (aroundDownloadAudioView == null || !aroundDownloadAudioView.getTag().equals("pageView_" + position)) {
                this.audioView = (AroundDownloadAudioView) this.viewPager.findViewWithTag("pageView_" + position);
            }
            AroundDownloadAudioView pageAudioView = this.audioView;
            if (pageAudioView == null || !pageAudioView.audioSection.locallyAvailable) {
                this.pageRestored = false;
                setPageProgress(position, 0.0f);
                return;
            }
            // Audio gets a new controller on every load, while video reuses the controller its
            // view owns.
            FeedFullViewController controller = new FeedFullViewController();
            controller.setProgressBar((ProgressBar) this.progressLayout.getChildAt(position));
            controller.setListener(new ObjectListener() {
                @Override
                public void onObjectAdded(Object object) {
                    FeedFullScreen.this.advanceToNext();
                }

                @Override
                public void onObjectRemoved(Object object) {
                    ObjectActions.applyObject(this, object);
                }
            });
            this.audioView.audioSection.setController(controller);
            this.audioView.audioSection.startPlayback();
            markSeen(position);
        } else if (this.feeds.get(position).type == 5) {
            startPageProgress(position);
            markSeen(position);
        } else {
            this.pageRestored = false;
            setPageProgress(position, 0.0f);
        }
    }

    /**
     * Starts a new tick loop at zero with no initial delay and clears paused, so any call restarts
     * the current page's count from the beginning.
     */
    protected void startTimer() {
        if (this.timerRunning) {
            stopTimer();
        }
        this.paused = false;
        this.timerRunning = true;
        this.progressValue = 0.0f;
        this.autoAdvanceTimer = new Timer();
        // Adds 0.16 every 100 ms; the page is done once the value reaches 10
        this.autoAdvanceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!FeedFullScreen.this.paused) {
                    FeedFullScreen.this.progressValue = FeedFullScreen.this.progressValue + 0.16f;
                    FeedFullScreen.this.progressHandler.obtainMessage(1).sendToTarget();
                }
            }
        }, 0L, 100L);
    }

    /**
     * Only posts that FeedScrollTracker reports as unseen are queued for upload through FeedStore
     * and then get ifseen 3, so revisiting a page queues nothing more. An out-of-range position or
     * null entry does nothing.
     */
    void markSeen(int position) {
        if (this.feeds.size() - 1 >= position && this.feeds.get(position) != null && FeedScrollTracker.isUnseen(this.feeds.get(position))) {
            FeedStore.queueFeedUpload(this, this.feeds.get(position));
            this.feeds.get(position).ifseen = 3;
        }
    }

    /**
     * Receives progressValue / 10, so 0.16 per tick reaches 1.0 after 63 ticks, about 6.3 seconds.
     * Example: after 25 ticks progressValue is 4.0, progress is 0.4 and the bar shows 40. At 1.0
     * the timer stops and advanceToNext runs, which finishes the activity on the last page.
     */
    void updateProgress(float progress) {
        setPageProgress(this.viewPager.getCurrentItem(), progress);
        if (progress >= 1.0f) {
            stopTimer();
            advanceToNext();
        }
    }

    /**
     * Converts a 0–1 fraction to the bar's 0–100 scale; larger values, such as the 100.0f from
     * onPageSelected that becomes 10000, are clamped by ProgressBar to a full bar. The change is
     * animated on API 24 and up, and a position with no bar is ignored.
     */
    void setPageProgress(int position, float progress) {
        if (this.progressLayout.getChildAt(position) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((ProgressBar) this.progressLayout.getChildAt(position)).setProgress((int) (progress * 100.0f), true);
            } else {
                ((ProgressBar) this.progressLayout.getChildAt(position)).setProgress((int) (progress * 100.0f));
            }
        }
    }

    /**
     * An empty list or out-of-range index shows the button unliked; otherwise only reactStatus 1
     * counts as liked.
     */
    void updateLikeState(int index) {
        if (this.feeds.size() <= 0 || index >= this.feeds.size()) {
            this.likeButton.setLiked(Boolean.FALSE);
        } else {
            this.likeButton.setLiked(this.feeds.get(index).reactStatus == 1);
        }
    }

    /**
     * While a post forbids download, the window content is kept out of screenshots and non-secure
     * displays.
     */
    void updateSecureFlag(int index) {
        // Any allowdownload other than 0 clears the flag, so moving from a protected post to a
        // downloadable one lifts the protection again.
        if (this.feeds.get(index).allowdownload == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Captures the text, the quoted reply and the recipient from the input section; a blank draft
     * deletes any earlier one for the same id.
     */
    public void saveDraft(String audienceId) {
        ChatInputData contactInputData = new ChatInputData();
        contactInputData.chatReplyData = this.chatInputSection.replyLayout.getReplyData();
        contactInputData.text = this.chatInputSection.getEditTextView().getText().toString();
        contactInputData.userWholeData = this.chatInputSection.userData;
        if (!contactInputData.text.trim().isEmpty()) {
            drafts.put(audienceId, contactInputData);
        } else {
            drafts.remove(audienceId);
        }
    }

    /**
     * Computes the padding once, from the measured heights of the toolbar, progress bar row and
     * location line. Before layout those heights are 0, so the sum stays 0 and a later call from
     * onResume, a text page or the read-more listener tries again. Example: 56 + 8 + 40 px gives
     * 104 px of top padding.
     */
    void applyHeaderPadding() {
        if (this.headerPadding == 0) {
            this.headerPadding = this.toolbar.getMeasuredHeight() + this.progressLayout.getMeasuredHeight() + this.locationView.getMeasuredHeight();
            View view = this.reactionArea;
            view.setPadding(0, this.headerPadding, 0, view.getPaddingBottom());
        }
    }

    public ChatInputData getDraft(String audienceId) {
        return drafts.get(audienceId);
    }

    /**
     * Needs feeds loaded first. The first pass looks for the requested post by row or by id (a
     * null feedId equals no id) and sets targetFound. If nothing was requested or found, the
     * second pass picks the first post whose ifseen is 2 right after one whose ifseen is 3.
     * Example: values 3, 3, 2, 2 give startIndex 2; with no such pair startIndex stays 0.
     */
    void findStartPosition() {
        if (this.targetFeedRow.longValue() != -1L || this.feedId != null) {
            int i = 0;
            while (true) {
                if (i >= this.feeds.size()) {
                    break;
                } else if (this.feeds.get(i).feedRow == this.targetFeedRow.longValue() || this.feeds.get(i).feedID.equals(this.feedId)) {
                    this.startIndex = i;
                    this.targetFound = true;
                    break;
                } else {
                    i++;
                }
            }
        }
        if (!this.targetFound) {
            int i = 1;
            while (true) {
                if (i >= this.feeds.size()) {
                    break;
                } else if (this.feeds.get(i).ifseen == 2 && this.feeds.get(i - 1).ifseen == 3) {
                    this.startIndex = i;
                    break;
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Can be called when no timer exists or it is already cancelled, since Timer.cancel has no
     * further effect the second time. Clearing timerRunning lets startTimer skip its own stop
     * call.
     */
    void stopTimer() {
        this.timerRunning = false;
        Timer timer = this.autoAdvanceTimer;
        if (timer != null) {
            timer.purge();
            this.autoAdvanceTimer.cancel();
        }
    }

    /**
     * Appends rather than replaces, so a second call would list every post twice; onCreate calls
     * it once.
     */
    void loadFeeds() {
        this.feeds.addAll(FeedStore.getFeedsByUser(getApplicationContext(), this.userId, FeedStore.FeedSortOrder.TIMESTAMP_ASC));
    }

    /**
     * Visibility 0 is View.VISIBLE. The timer resumes only if the input was open; then the control
     * section follows the swipe view's lock, the draft for the poster is stored and the keyboard
     * is hidden. It runs on every pager scroll-state change and pager touch, so drafts are saved
     * often.
     */
    void dismissInput() {
        if (this.chatInputSection.getVisibility() == 0) {
            ViewAnimations.popOut(this.chatInputSection, 200, 1.0f);
            clearPauseFlag();
        }
        if (this.swipeView.locked) {
            this.controlSection.setVisibility(View.GONE);
        } else {
            this.controlSection.setVisibility(View.VISIBLE);
        }
        if (this.user != null) {
            saveDraft(this.user.user_id);
        }
        ((InputMethodManager) this.swipeView.getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.swipeView.getWindowToken(), 0);
    }

    /**
     * Position is not used: all pages share the one timer, and updateProgress always writes to the
     * current item's bar.
     */
    void startPageProgress(int position) {
        startTimer();
    }

    /**
     * Download callbacks go through here, so a page that finishes downloading off screen does not
     * take over the timer or playback; only the page on screen reloads.
     */
    void showPageIfCurrent(int position) {
        if (this.viewPager.getCurrentItem() == position) {
            loadPage(position);
        }
    }

    /**
     * Example: with 4 posts on the last page (index 3) there is no next page, so the activity
     * finishes; on index 1 it smooth-scrolls to index 2 and onPageSelected loads it.
     */
    void advanceToNext() {
        if (this.feeds.size() > this.viewPager.getCurrentItem() + 1) {
            ViewPager pager = this.viewPager;
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            return;
        }
        finish();
    }

    /**
     * Looks up the current page's view by tag again and pauses it without releasing it, so
     * playback can go on from the same point. Only video and audio pages whose media is local are
     * touched.
     */
    void pauseCurrentMedia() {
        int currentPosition = this.viewPager.getCurrentItem();
        if (this.feeds.get(currentPosition).type == 3) {
            this.videoView = (AroundDownloadVideoView) this.viewPager.findViewWithTag("pageView_" + currentPosition);
            AroundDownloadVideoView aroundDownloadVideoView = this.videoView;
            if (aroundDownloadVideoView != null && aroundDownloadVideoView.locallyAvailable) {
                this.videoView.pauseVideo();
            }
        } else if (this.feeds.get(currentPosition).type == 2) {
            this.audioView = (AroundDownloadAudioView) this.viewPager.findViewWithTag("pageView_" + currentPosition);
            AroundDownloadAudioView aroundDownloadAudioView = this.audioView;
            if (aroundDownloadAudioView != null && aroundDownloadAudioView.audioSection.locallyAvailable) {
                this.audioView.audioSection.pausePlayback();
            }
        }
    }

    /**
     * Freezes the timer and stops media. The argument only decides whether audio stops too; video
     * is paused in every case.
     */
    void setPaused(boolean forAudio) {
        this.paused = true;
        pauseMediaViews(forAudio);
    }

    void pauseMediaViews(boolean forAudio) {
        AroundDownloadVideoView aroundDownloadVideoView = this.videoView;
        if (aroundDownloadVideoView != null) {
            FeedFullViewController feedFullViewController = aroundDownloadVideoView.feedController;
            if (feedFullViewController != null) {
                feedFullViewController.stop();
            }
            this.videoView.pauseVideo();
        }
        if (forAudio) {
            AroundDownloadAudioView aroundDownloadAudioView = this.audioView;
            if (aroundDownloadAudioView != null) {
                aroundDownloadAudioView.audioSection.stopPlayback();
            }
        }
    }

    /**
     * Passing false keeps audio playing while the timer and video pause; dismissInput clears the
     * pause again only if the chat input was open.
     */
    @Override
    public void onPagerInteraction() {
        setPaused(false);
        dismissInput();
    }

    /**
     * Closes this screen before starting the poster's profile.
     */
    public void openProfile() {
        finish();
        Profile_Activity.start(this, this.userId);
    }

    /**
     * bottomSheetLayout is set only by setupBottomSheet for the poster, so other viewers never
     * start the loader. restartLoader drops the previous post's loader, and forceLoad starts
     * loading at once.
     */
    void loadComments(GroupFeedData feed) {
        if (this.bottomSheetLayout != null) {
            Bundle feedArgs = new Bundle();
            feedArgs.putString("feedID", feed.feedID);
            feedArgs.putInt("commentCount", feed.replyCount);
            getSupportLoaderManager().restartLoader(98977, feedArgs, this.commentsLoaderCallbacks).forceLoad();
        }
    }

    /**
     * Unlike pauseMediaViews, this also drops both references, so the next loadPage or
     * instantiateItem finds or assigns the new page's views. Audio is stopped rather than paused.
     */
    void releaseMedia() {
        if (this.videoView != null) {
            FeedFullViewController feedFullViewController = this.videoView.feedController;
            if (feedFullViewController != null) {
                feedFullViewController.stop();
            }
            this.videoView.pauseVideo();
            this.videoView = null;
        }
        if (this.audioView != null) {
            this.audioView.audioSection.stopPlayback();
            this.audioView = null;
        }
    }

    /**
     * Nothing happens unless the emoji layout's handleBackPress returns true. Then an open chat
     * input is closed first; otherwise an open caption is collapsed; only when neither applies and
     * DimensionUtils.canGoBack allows it does the default back run.
     */
    @Override
    public void onBackPressed() {
        if (this.emojiLayout.handleBackPress()) {
            if (this.chatInputSection.getVisibility() == 0) {
                dismissInput();
            } else if (!handleBackPress() && DimensionUtils.canGoBack(this)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_full_screen);

        this.glideManager = com.bumptech.glide.Glide.with(this);
        this.toolbar = (Toolbar) findViewById(R.id.comtoolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The toolbar's up button calls the framework's back handling directly, passing over the
        // emoji layout, chat input and caption checks in the override.
        this.toolbar.findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedFullScreen.super.onBackPressed();
            }
        });
        // Width from these metrics sets the caption truncation width in updateCaption.
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        this.locationView = (TextView) findViewById(R.id.feedLocationTextView);
        MessageFormatter.tintCompoundDrawable(this, this.locationView, 2, R.color.white);
        this.userNameView = (UserNameTextView) findViewById(R.id.feeduserNameFull);
        this.userDetailsView = findViewById(R.id.post_userDetails);
        this.timeView = (TextView) findViewById(R.id.feedFullTime);
        this.captionView = (TextView) findViewById(R.id.feedText);
        this.userImage = (AroundCircularImageView) findViewById(R.id.feedUserImage);
        this.swipeView = (SwipeToCommentView) findViewById(R.id.swipeView);
        this.controlSection = findViewById(R.id.controlSection);
        this.reactionArea = findViewById(R.id.feedReactionArea);
        this.likeButton = (LikeButton) findViewById(R.id.positiveFeedButton);
        this.replyButton = findViewById(R.id.replyButton);
        this.commentButton = findViewById(R.id.commentButton);
        // Only likeButton uses this listener, so the reaction is always a toggle: 0 when the
        // current post's reactStatus is 1, otherwise 1. position is captured at click time;
        // onStringSelected writes the returned status to that post even after paging away, and
        // redraws the button only if that page is still shown. onStringChanged redraws from the
        // current post and warns when offline.
        View.OnClickListener reactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = FeedFullScreen.this.viewPager.getCurrentItem();
                FeedAdapter.toggleLike(FeedFullScreen.this.getApplicationContext(), v.getId() != R.id.positiveFeedButton ? null : FeedFullScreen.this.feeds.get(position).reactStatus == 1 ? Integer.valueOf(0) : Integer.valueOf(1), FeedFullScreen.this.feeds.get(FeedFullScreen.this.viewPager.getCurrentItem()), new ExtendedStringListener() {
                    @Override
                    public void onStringChanged(String feedID) {
                        FeedFullScreen.this.likeButton.setLiked(FeedFullScreen.this.feeds.get(FeedFullScreen.this.viewPager.getCurrentItem()).reactStatus == 1);
                        if (!NetworkUtils.isNetworkAvailable(FeedFullScreen.this.getApplicationContext())) {
                            Toast.makeText(FeedFullScreen.this.getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onStringSelected(String status) {
                        FeedFullScreen.this.feeds.get(position).reactStatus = Integer.parseInt(status);
                        if (position == FeedFullScreen.this.viewPager.getCurrentItem()) {
                            FeedFullScreen.this.updateLikeState(FeedFullScreen.this.viewPager.getCurrentItem());
                        }
                    }
                });
            }
        };
        this.likeButton.setCustomOnClickListener(reactListener);
        this.userId = getIntent().getStringExtra("userid");
        this.targetFeedRow = getIntent().getLongExtra("targetFeed", -1L);
        this.feedId = getIntent().getStringExtra("feedID");
        this.chatInputSection = (AroundChatInputSection) findViewById(R.id.chatTypeSection);
        this.chatInputSection.setContextActivity(new WeakReference<>(this));
        this.chatInputSection.setActivityContext(AroundChatInputSection.WindowMode.FEED_FULLSCREEN);
        // The cached poster may be missing; the header then shows "Unknown" and followUser fetches
        // the poster, with onUserUpdated refreshing the header and actions.
        this.user = UserDataManager.getUserById(getApplicationContext(), this.userId);
        // Compares the intent's poster id with the signed-in user's uid; the delete flow uses this
        // to decide whether the server is called.
        this.isOwnProfile = this.userId.equals(TabbedActivity.getFirebaseUser().getUid());
        if (this.user == null) {
            updateUserHeader();
            UserDataManager.followUser(this, this.userId, null, null, new UserWholeListener() {
                @Override
                public void onUserLoaded(UserWholeData user) {
                    UserUtils.updateUser(this, user);
                }

                @Override
                public void onUserUpdated(UserWholeData object) {
                    FeedFullScreen.this.user = object;
                    FeedFullScreen.this.updateUserHeader();
                    FeedFullScreen.this.updateActions(null);
                }
            });
        } else {
            updateUserHeader();
        }

        // Sends the typed text to the poster as a type-0 message quoting the current post through
        // the reply layout, and clears the field straight away. No chat listener is passed, so
        // nothing here reacts to the result.
        this.chatInputSection.getSendMsgButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaData mediaData = new MediaData();
                mediaData.type = 0;
                mediaData.uri = null;
                mediaData.text = FeedFullScreen.this.chatInputSection.getEditTextView().getText().toString();
                FeedFullScreen.this.chatInputSection.getEditTextView().setText("");
                ChatSender.sendOrScheduleMessage(
                        FeedFullScreen.this.getApplicationContext(),
                        mediaData.type, mediaData.uri, mediaData.text, null,
                        FeedFullScreen.this.chatInputSection.replyLayout.getReplyData(),
                        FeedFullScreen.this.user,
                        null, false, false);
            }
        });

        this.emojiLayout = (EmojiLayout) findViewById(R.id.emojiLayout);

        // A chosen sticker goes to the poster as a type-11 message with the sticker's file path;
        // the pack is serialized with "<<>>" plus the sticker's name and emoji, or null if the
        // pack cannot be loaded. Both chat callbacks are left empty.
        this.emojiLayout.setStickerListener(new StickerFragment.StickerPackListener() {
            @Override
            public void onPackSelected() {
            }

            @Override
            public void onStickerSelected(StickerItem sticker) {
                StickerPack stickerPack = StickerPackLoader.loadPackById(FeedFullScreen.this.getApplicationContext(), sticker.packId);
                ChatSender.sendOrScheduleMessage(
                        FeedFullScreen.this,
                        11, sticker.filePath, null,
                        stickerPack != null ? stickerPack.serialize("<<>>", sticker.name, sticker.emoji) : null,
                        FeedFullScreen.this.chatInputSection.replyLayout.getReplyData(),
                        FeedFullScreen.this.user,
                        new GroupChatListener() {
                            @Override
                            public void onChatAdded(GroupChatData group) {
                            }

                            @Override
                            public void onChatRemoved(GroupChatData group) {
                            }
                        }, false, false);
            }
        });
        this.emojiLayout.setActivity(new WeakReference<>(this));
        this.emojiLayout.setFullscreen(DimensionUtils.isFullscreen(this));
        this.chatInputSection.setEmojiLayout(new WeakReference<>(this.emojiLayout), true);

        this.viewPager = (FeedViewPager) findViewById(R.id.feedViewPager);
        this.controllerView = (FeedViewControllerView) findViewById(R.id.feedController);
        this.controllerView.setFeedViewPagerListener(this);
        // loadFeeds has to come before findStartPosition, and setupBottomSheet before setupPager,
        // because setupPager's loadComments tests bottomSheetLayout.
        loadFeeds();
        findStartPosition();
        this.tagView = new ContactViewHolder(findViewById(R.id.feed_tagview));
        this.tagView.dismissView.setVisibility(View.GONE);
        this.tagView.resize(this, false);
        // The sheet is for the poster only: the loaded user's id must equal the signed-in uid, and
        // a null user gets no sheet.
        setupBottomSheet(this.user != null && this.user.user_id.equals(TabbedActivity.getFirebaseUser().getUid()));
        // setupPager reads feeds.get(startIndex), so it needs at least one post. A requested post
        // that is not on the device closes the screen with a toast instead.
        if (this.targetFeedRow.longValue() == -1L && this.feedId == null) {
            setupPager();
        } else if (this.targetFound) {
            setupPager();
        } else {
            Toast.makeText(this, "Post does not exist on your device.", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, where the height is the shorter
        // side, so screenWidth holds the portrait width that instantiateItem uses to size text on
        // text pages.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        if (getResources().getConfiguration().orientation == 2) {
            this.screenWidth = metrics.heightPixels;
        }
    }

    /**
     * Runs again after each page change through invalidateOptionsMenu, so the items follow the
     * current post. Delete is visible in every branch. For the signed-in user's own post download
     * is hidden; for others, allowdownload 0 hides download and forward, otherwise forward shows
     * and download shows for every type but text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_full_view_activity, menu);
        MediaViewer.tintMenuIcons(menu, -1);
        this.optionsMenu = menu;
        if (this.feeds.get(this.viewPager.getCurrentItem()).userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            menu.findItem(R.id.action_download).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(true);
        } else {
            menu.findItem(R.id.action_delete).setVisible(true);
            if (this.feeds.get(this.viewPager.getCurrentItem()).allowdownload == 0) {
                menu.findItem(R.id.action_download).setVisible(false);
                menu.findItem(R.id.action_forward).setVisible(false);
            } else {
                if (this.feeds.get(this.viewPager.getCurrentItem()).type == 0) {
                    menu.findItem(R.id.action_download).setVisible(false);
                } else {
                    menu.findItem(R.id.action_download).setVisible(true);
                }
                menu.findItem(R.id.action_forward).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item freezes the timer and stops media first; nothing in this method resumes it.
        setPaused(true);
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The post is read again from FeedStore by row, and its stored id is the one used
                // for deletion.
                final GroupFeedData gFeed = FeedStore.getFeedByRow(getApplicationContext(), this.feeds.get(this.viewPager.getCurrentItem()).feedRow);
                final String feedIdToDelete = gFeed.feedID;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Drawable icon = getResources().getDrawable(R.drawable.ic_delete_white_fg);
                icon.mutate();
                icon.setColorFilter(getResources().getColor(R.color.red_orange), PorterDuff.Mode.SRC_IN);
                builder.setIcon(icon);
                builder.setTitle(R.string.delete_feed);
                if (this.isOwnProfile) {
                    builder.setMessage(R.string.delete_post_description);
                } else {
                    builder.setMessage(R.string.delete_post_others_description);
                }
                builder.setCancelable(true);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FeedDialogs.showProgress(FeedFullScreen.this, null, R.string.deleting_feed, true);
                        // After success the post leaves FeedStore, the list and its progress bar,
                        // and the adapter rebuilds every page. The previous page is then shown, or
                        // the screen closes when the deleted post was at index 0, even if others
                        // remain. FeedListFragment.sendFeedUpdated then reports the change.
                        final ObjectListener deleteFeedCallback = new ObjectListener() {
                            @Override
                            public void onObjectAdded(Object status) {
                                FeedDialogs.dismissProgress();
                                FeedStore.getInstance(FeedFullScreen.this.getApplicationContext()).deleteFeedByRow(FeedFullScreen.this, FeedFullScreen.this.feeds.get(FeedFullScreen.this.viewPager.getCurrentItem()).feedRow);
                                int position = FeedFullScreen.this.viewPager.getCurrentItem();
                                FeedFullScreen.this.feeds.remove(position);
                                FeedFullScreen.this.progressLayout.removeViewAt(position);
                                FeedFullScreen.this.pagerAdapter.notifyDataSetChanged();
                                if (position > 0) {
                                    FeedFullScreen.this.currentIndex = position - 1;
                                    FeedFullScreen.this.viewPager.setCurrentItem(FeedFullScreen.this.currentIndex);
                                } else {
                                    FeedFullScreen.this.finish();
                                }
                                FeedListFragment.sendFeedUpdated(FeedFullScreen.this, FeedFullScreen.this.isOwnProfile);
                            }

                            @Override
                            public void onObjectRemoved(Object object) {
                                Toast.makeText(FeedFullScreen.this, R.string.error_delete_post_description, Toast.LENGTH_SHORT).show();
                                FeedDialogs.dismissProgress();
                            }
                        };
                        // The server is called only for the poster's own posts with an id that is
                        // neither null nor starts with "null_". Every other case deletes locally
                        // at once, and for the poster a pending upload of that media is cancelled
                        // first. Example: deleting one's own post with id "null_..." while it
                        // uploads cancels the upload and runs the local delete with no request.
                        if (!FeedFullScreen.this.isOwnProfile || feedIdToDelete == null || feedIdToDelete.startsWith("null_")) {
                            if (FeedFullScreen.this.isOwnProfile && FileUploadService.getUploadData(gFeed.uri, gFeed.getFeedIdentifier()) != null) {
                                MediaUtils.cancelUpload(FeedFullScreen.this.getApplicationContext(), gFeed.uri, gFeed.getFeedIdentifier());
                            }
                            deleteFeedCallback.onObjectAdded(null);
                            return;
                        }
                        // The request carries the signed-in uid; success and failure are passed on
                        // to deleteFeedCallback, so the local delete only happens after the server
                        // succeeds.
                        ServerRequests.deleteFeed(FeedFullScreen.this, feedIdToDelete, ServerRequests.buildParams("userId", TabbedActivity.getFirebaseUser().getUid()), new ObjectListener() {
                            @Override
                            public void onObjectAdded(Object object) {
                                deleteFeedCallback.onObjectAdded(object);
                            }

                            @Override
                            public void onObjectRemoved(Object object) {
                                deleteFeedCallback.onObjectRemoved(object);
                            }
                        });
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builder.create().show();
                break;
            case R.id.action_download:
                // Copies only media that allows download and whose uri is neither an https link
                // nor the literal "null". The file lands in the app's post media folder with a
                // generated name plus the source's extension, and the result is shown as a toast.
                if (this.feeds.get(this.viewPager.getCurrentItem()).allowdownload == 1 && !MessageFormatter.LinkHelper.isHttpsUrl(this.feeds.get(this.viewPager.getCurrentItem()).uri) && !this.feeds.get(this.viewPager.getCurrentItem()).uri.equals("null")) {
                    Uri localUri = Uri.parse(this.feeds.get(this.viewPager.getCurrentItem()).uri);
                    MediaUtils.copyUriToFile(getApplicationContext(), localUri, new File(AppStorage.postMediaDir(getApplicationContext()), MessageFormatter.createMediaFileName(this.feeds.get(this.viewPager.getCurrentItem()).type) + "." + MediaUtils.getExtension(localUri)), new ExtendedStringListener() {
                        @Override
                        public void onStringChanged(String error) {
                            Toast.makeText(FeedFullScreen.this, R.string.could_not_save_media_error, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onStringSelected(String feedUri) {
                            Toast.makeText(FeedFullScreen.this, R.string.media_saved, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                break;
            case R.id.action_forward:
                // Forwarding goes through FeedAdapter.shareFeed together with whether the media is
                // on disk, not through this class's static shareFeed.
                FeedAdapter.shareFeed(this, this.isOwnProfile, this.feeds.get(this.viewPager.getCurrentItem()), this.feeds.get(this.viewPager.getCurrentItem()).isLocallyAvailable());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Marks the user offline and freezes the timer and all media while the screen is not in
        // front.
        OnlineStatusTracker.Heartbeat.setOnline(false);
        setPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.emojiLayout.dispose();
        // Sends a "FEED_UPDATED" broadcast on every close, then stops the timer and releases media
        // so nothing keeps playing after the activity is gone.
        Intent AboutIntent = new Intent();
        AboutIntent.setAction("FEED_UPDATED");
        sendBroadcast(AboutIntent);
        stopTimer();
        releaseMedia();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tries applyHeaderPadding again in case earlier calls ran before the header views were
        // measured.
        applyHeaderPadding();
        OnlineStatusTracker.Heartbeat.setOnline(true);
        // The timer resumes unless the caption is open or the chat input is visible.
        if (!this.pageHidden && this.chatInputSection.getVisibility() != 0) {
            clearPauseFlag();
        }
    }

    /**
     * Returns true only when the caption's amountTag holds Boolean true and the timer is paused; a
     * missing tag counts as false. In that case the caption is set again, which reapplies
     * truncation, and readMoreListener resumes the timer and restores the actions.
     */
    boolean handleBackPress() {
        boolean consumed = true;
        Boolean isTruncated = (Boolean) this.captionView.getTag(R.id.amountTag);
        if (isTruncated == null || !isTruncated || !this.paused) {
            consumed = false;
        } else {
            updateCaption(this.feeds.get(this.viewPager.getCurrentItem()).type, this.feeds.get(this.viewPager.getCurrentItem()).text);
            this.readMoreListener.onObjectAdded(null);
        }
        return consumed;
    }

    void clearPauseFlag() {
        this.paused = false;
    }

    /**
     * tagType indexes three parallel resource arrays for label, icon and border colour, so it must
     * be a valid index in all three; an icon entry without a resource id yields -1.
     */
    void updateTagView(int tagType) {
        this.tagView.nameView.setText(getResources().getStringArray(R.array.feed_tag_list)[tagType]);
        this.tagView.avatarView.setImageResource(getResources().obtainTypedArray(R.array.feed_tag_icon).getResourceId(tagType, -1));
        this.tagView.avatarView.setBorderColor(getResources().getIntArray(R.array.feed_tag_color)[tagType]);
    }

    /**
     * Text posts show their content in the page itself, so the caption is hidden for them and for
     * empty captions. Others are cut to 3 lines at the screen width with a blue "Read More" link
     * that reports to readMoreListener.
     */
    void updateCaption(int type, String caption) {
        if (type == 0 || caption == null || caption.length() <= 0) {
            this.captionView.setVisibility(View.GONE);
            return;
        }
        this.captionView.setText(caption);
        TextTruncator.applyTruncation(this.captionView, this.displayMetrics.widthPixels, 3, "Read More", ContextCompat.getColor(this, R.color.blue_500), true, this.readMoreListener);
        this.captionView.setVisibility(View.VISIBLE);
    }

    /**
     * Only on API 21 and up. A text post colours the status and navigation bars with its
     * background from the metadata, or the default grey, and uses light status bar mode only on
     * that grey. Any other type throws on purpose to reach the catch, as does an unparsable
     * colour, and both get black bars without light mode.
     */
    void applyPageColors(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window windows = getWindow();
            int defaultBgColor = ContextCompat.getColor(getApplicationContext(), R.color.grey_100);
            int blackColor = ContextCompat.getColor(getApplicationContext(), R.color.black);
            JSONObject postMeta = FeedAdapter.parseMetaData(this.feeds.get(index).metaData);
            try {
                if (this.feeds.get(index).type != 0) {
                    throw new Exception();
                }
                int bgColor = postMeta.has(FeedStore.feedBgColorKey) ? Color.parseColor(postMeta.getString(FeedStore.feedBgColorKey)) : ContextCompat.getColor(getApplicationContext(), R.color.grey_100);
                if (bgColor == defaultBgColor) {
                    UploadActivity.setLightStatusBar(true, getWindow());
                } else {
                    UploadActivity.setLightStatusBar(false, getWindow());
                }
                windows.addFlags(Integer.MIN_VALUE);
                windows.setStatusBarColor(bgColor);
                windows.setNavigationBarColor(bgColor);
            } catch (Exception e) {
                e.printStackTrace();
                UploadActivity.setLightStatusBar(false, getWindow());
                windows.addFlags(Integer.MIN_VALUE);
                windows.setStatusBarColor(blackColor);
                windows.setNavigationBarColor(blackColor);
            }
        }
    }

    /**
     * A null location or one at exactly 0,0 hides the label. Otherwise the location's provider
     * string is shown as the label text, and a tap opens LocationsWindowActivity_New for that
     * single location.
     */
    void updateLocation(final Location location) {
        if (location == null || (location.getLatitude() == 0.0d && location.getLongitude() == 0.0d)) {
            this.locationView.setVisibility(View.GONE);
        } else {
            this.locationView.setVisibility(View.VISIBLE);
            this.locationView.setText(location.getProvider());
            this.locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent locationIntent = new Intent(FeedFullScreen.this, LocationsWindowActivity_New.class);
                    locationIntent.putExtra("singlelocation", true);
                    locationIntent.putExtra("singleloc", location);
                    FeedFullScreen.this.startActivity(locationIntent);
                }
            });
        }
    }

    /**
     * With no known poster, or when the poster is the signed-in user, the like and reply buttons,
     * swipe view and control section are hidden. Otherwise the controls are shown, and the reply
     * and comment buttons get new listeners on every call.
     */
    void updateActions(String feedID) {
        if (this.user == null || this.user.user_id.equals(TabbedActivity.getFirebaseUser().getUid())) {
            this.likeButton.setVisibility(View.GONE);
            this.replyButton.setVisibility(View.GONE);
            this.swipeView.setAsSelfUser(-1);
            this.swipeView.setVisibility(View.GONE);
            this.controlSection.setVisibility(View.GONE);
            return;
        }
        this.controlSection.setVisibility(View.VISIBLE);
        this.likeButton.setVisibility(View.VISIBLE);
        this.commentButton.setVisibility(View.VISIBLE);
        this.replyButton.setVisibility(View.VISIBLE);
        this.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When openChat reports onChatBlocked the inline input opens instead, and a chosen
                // chat type is stored on the cached user.
                UserDataManager.openChat(FeedFullScreen.this, FeedFullScreen.this.user, new UserDataManager.ChatOpenCallback() {
                    @Override
                    public void onChatBlocked() {
                        FeedFullScreen.this.showChatInput();
                    }

                    @Override
                    public void onChatTypeSelected(int newChatType) {
                        FeedFullScreen.this.user.chatType = newChatType;
                    }
                });
            }
        });
        // Comments open in a dialog for the current post, with the timer frozen first.
        this.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedFullScreen.this.setPaused(true);
                CommentsDialogFragment.showComments(FeedFullScreen.this, FeedFullScreen.this.feeds.get(FeedFullScreen.this.viewPager.getCurrentItem()).feedID);
            }
        });
    }

    /**
     * The adapter and start item are set first and the header fields are filled from the start
     * post. progressLayout then gets one bar per post before loadPage runs, because loadPage and
     * setPageProgress look up the bar at startIndex.
     */
    void setupPager() {
        this.pagerAdapter = new FeedPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.startIndex);
        updateLikeState(this.startIndex);
        this.currentIndex = this.startIndex;
        updateLocation(this.feeds.get(this.startIndex).loc.getLocation());
        updateActions(this.feeds.get(this.startIndex).feedID);
        loadComments(this.feeds.get(this.startIndex));
        this.timeView.setText(MessageFormatter.formatChatTime(getApplicationContext(), Long.valueOf(this.feeds.get(this.startIndex).timestamp), false));
        updateCaption(this.feeds.get(this.startIndex).type, this.feeds.get(this.startIndex).text);
        updateTagView(this.feeds.get(this.startIndex).tagType);
        this.progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService("layout_inflater");
        // Each bar gets width -1 (MATCH_PARENT) and weight 1, so all share the row equally, and
        // max 100 matches setPageProgress's scale. Secondary progress 1 marks posts whose ifseen
        // is not 3.
        for (int i = 0; i < this.feeds.size(); i++) {
            View progressBarView = inflater.inflate(R.layout.progress_bar_round, null);
            this.progressBar = (ProgressBar) progressBarView.findViewById(R.id.feedProgress);
            this.progressBar.setMax(100);
            this.progressBar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
            if (this.feeds.get(i).ifseen == 3) {
                this.progressBar.setSecondaryProgress(0);
            } else {
                this.progressBar.setSecondaryProgress(1);
            }
            this.progressLayout.addView(this.progressBar);
        }

        loadPage(this.startIndex);
        applyPageColors(this.startIndex);
        updateSecureFlag(this.startIndex);
        // Any scroll-state change closes the chat input and saves its draft.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
                FeedFullScreen.this.dismissInput();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex still holds the page being left, so its bar is filled first;
                // loadPage has to run before currentIndex moves to the new page.
                FeedFullScreen.this.setPageProgress(FeedFullScreen.this.currentIndex, 100.0f);
                FeedFullScreen.this.loadPage(position);
                FeedFullScreen.this.currentIndex = position;
                FeedFullScreen.this.timeView.setText(MessageFormatter.formatChatTime(FeedFullScreen.this.getApplicationContext(), Long.valueOf(FeedFullScreen.this.feeds.get(position).timestamp), false));
                FeedFullScreen.this.updateCaption(FeedFullScreen.this.feeds.get(position).type, FeedFullScreen.this.feeds.get(position).text);
                FeedFullScreen.this.updateTagView(FeedFullScreen.this.feeds.get(position).tagType);
                FeedFullScreen.this.invalidateOptionsMenu();
                FeedFullScreen.this.updateLocation(FeedFullScreen.this.feeds.get(position).loc.getLocation());
                FeedFullScreen.this.updateActions(FeedFullScreen.this.feeds.get(position).feedID);
                FeedFullScreen.this.loadComments(FeedFullScreen.this.feeds.get(position));
                FeedFullScreen.this.updateLikeState(position);
                FeedFullScreen.this.applyPageColors(position);
                FeedFullScreen.this.updateSecureFlag(position);
            }
        });
    }

    /**
     * With a known poster the input section gets the recipient, the name reads "You" when
     * user.type is 0, and tapping the header opens the profile. Without one the name reads
     * "Unknown" and reply is hidden. The avatar is loaded in both cases, with a null user in the
     * second.
     */
    void updateUserHeader() {
        if (this.user != null) {
            this.chatInputSection.setUserData(this.user);
            UserNameTextView userNameTextView = this.userNameView;
            Integer num = user.type;
            userNameTextView.setNameByType(num, num.intValue() == 0 ? "You" : user.user_name);
            this.replyButton.setVisibility(View.VISIBLE);
            this.userDetailsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedFullScreen.this.openProfile();
                }
            });
        } else {
            this.userNameView.setUser(this.user, "Unknown", false);
            this.replyButton.setVisibility(View.GONE);
        }
        UserDataManager.loadUserAvatar(this.glideManager, this.userImage, this.user, false);
    }

    boolean isOwnProfile = false;

    /**
     * Only the poster gets the sheet; for others it is hidden and its views stay null, which is
     * what loadComments tests. The reactions list uses a reversed vertical LinearLayoutManager
     * stacked from the end, and the holder takes half the screen height.
     */
    void setupBottomSheet(boolean isOwnUser) {
        this.bottomSheetLayoutHolder = (CoordinatorLayout) findViewById(R.id.bottom_sheet_layout_holder);
        if (!isOwnUser) {
            this.bottomSheetLayoutHolder.setVisibility(View.GONE);
            return;
        }
        this.bottomSheetLayoutHolder.setVisibility(View.VISIBLE);
        this.bottomSheetLayout = (LinearLayout) findViewById(R.id.bottom_sheet_layout);
        this.actionRecyclerView = (RecyclerView) findViewById(R.id.feedActionRecyclerView);
        this.responseCountView = (TextView) findViewById(R.id.feedResponseCountText);
        this.seenCountView = (TextView) findViewById(R.id.feedSeenCountText);
        this.commentsCountView = (TextView) findViewById(R.id.feedCommentsCountText);
        this.commentsCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedFullScreen.this.setPaused(true);
                CommentsDialogFragment.showComments(FeedFullScreen.this, FeedFullScreen.this.feeds.get(FeedFullScreen.this.viewPager.getCurrentItem()).feedID);
            }
        });
        this.noItemTextView = (TextView) findViewById(R.id.no_item_text);
        this.noItemTextView.setVisibility(View.GONE);
        this.feedAdapter = new ContactListAdapter(this, this.commentList, true, false, false, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        this.feedAdapter.setFeedMode(true);

        this.layoutManager = new LinearLayoutManager(this, 1, true);
        this.layoutManager.setStackFromEnd(true);
        this.actionRecyclerView.setLayoutManager(this.layoutManager);
        this.actionRecyclerView.setAdapter(this.feedAdapter);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.bottomSheetLayoutHolder.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        params.height = metrics.heightPixels / 2;
        this.bottomSheetLayoutHolder.setLayoutParams(params);
        this.bottomSheetHead = (LinearLayout) findViewById(R.id.bottomSheetHead);
        this.bottomSheetBehavior = BottomSheetBehavior.from(this.bottomSheetLayout);
        // Runs once after the sheet head is laid out, removing itself first. The head's height
        // becomes both the sheet's peek height and reactionArea's bottom padding, so content is
        // not covered by the peeking sheet.
        this.bottomSheetHead.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Below API 16 only the older removeGlobalOnLayoutListener exists.
                if (Build.VERSION.SDK_INT < 16) {
                    FeedFullScreen.this.bottomSheetHead.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    FeedFullScreen.this.bottomSheetHead.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int headerHeight = FeedFullScreen.this.bottomSheetHead.getMeasuredHeight();
                FeedFullScreen.this.bottomSheetBehavior.setPeekHeight(headerHeight);
                FeedFullScreen.this.reactionArea.setPadding(FeedFullScreen.this.reactionArea.getPaddingLeft(), FeedFullScreen.this.reactionArea.getPaddingTop(), FeedFullScreen.this.reactionArea.getPaddingRight(), headerHeight);
            }
        });
        this.bottomSheetBehavior.setHideable(false);

        this.bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // 3 is STATE_EXPANDED and 4 is STATE_COLLAPSED: the timer freezes while the sheet
                // is open and resumes when it collapses.
                if (newState == 3) {
                    FeedFullScreen.this.setPaused(true);
                } else if (newState == 4) {
                    FeedFullScreen.this.clearPauseFlag();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Builds one page per post, each choosing its layout from the post type.
     */
    class FeedPagerAdapter extends PagerAdapter {
        FeedPagerAdapter() {
        }

        @Override
        public int getCount() {
            return FeedFullScreen.this.feeds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so after a
         * delete each page's "pageView_<position>" tag and captured pagePosition match the shorter
         * list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int pagePosition = position;
            // Each instantiation overwrites the activity's feedId with this page's id, including
            // neighbouring pages created off screen.
            FeedFullScreen.this.feedId = FeedFullScreen.this.feeds.get(pagePosition).feedID;
            final GroupFeedData feed = FeedFullScreen.this.feeds.get(pagePosition);
            View layout = null;
            switch (FeedFullScreen.this.feeds.get(pagePosition).type) {
                case 0:
                    ViewGroup textFeed = (ViewGroup) FeedFullScreen.this.getLayoutInflater().inflate(R.layout.view_text, null);
                    ChatReplyLayout replySection = (ChatReplyLayout) textFeed.findViewById(R.id.replySection);
                    replySection.hideDismissButton();
                    replySection.setCornerRadius(FeedFullScreen.this.getApplicationContext(), 4);
                    // A linked post is shown as a quoted preview that opens its link; without link
                    // data the section is hidden.
                    if (FeedFullScreen.this.feeds.get(pagePosition).feedLinkData != null) {
                        replySection.setVisibility(View.VISIBLE);
                        replySection.bindReply(FeedFullScreen.this.feeds.get(pagePosition).feedLinkData, true);
                        replySection.bindOpenLink();
                    } else {
                        replySection.setVisibility(View.GONE);
                    }
                    EmojiTextView textView = (EmojiTextView) textFeed.findViewById(R.id.viewTextTxt);
                    textView.setText(MessageFormatter.applyMarkdownSpans(FeedFullScreen.this.getApplicationContext(), FeedFullScreen.this.feeds.get(pagePosition).text, true));
                    FeedFullScreen.this.applyHeaderPadding();
                    // Top padding keeps the text below the header; it is still 0 if the header has
                    // not been measured yet.
                    textView.setPadding(textView.getPaddingLeft(), FeedFullScreen.this.headerPadding, textView.getPaddingRight(), textView.getPaddingBottom());
                    LinearLayout linearLayout = (LinearLayout) textFeed.findViewById(R.id.mainLinearLayout);
                    JSONObject postMeta = FeedAdapter.parseMetaData(FeedFullScreen.this.feeds.get(pagePosition).metaData);
                    int defaultBgColor = ContextCompat.getColor(FeedFullScreen.this.getApplicationContext(), R.color.grey_100);
                    // The background comes from the metadata, with accent text on the default grey
                    // and white text on any other colour. A missing or unparsable value falls back
                    // to a grey background with accent text.
                    try {
                        if (!postMeta.has(FeedStore.feedBgColorKey)) {
                            throw new Exception();
                        }
                        int bgColor = Color.parseColor(postMeta.getString(FeedStore.feedBgColorKey));
                        linearLayout.setBackgroundColor(bgColor);
                        textView.setTextColor(ContextCompat.getColor(FeedFullScreen.this.getApplicationContext(), bgColor == defaultBgColor ? R.color.arnd_text_color_accent : R.color.white));
                    } catch (Exception e) {
                        e.printStackTrace();
                        int postBgColor = ContextCompat.getColor(FeedFullScreen.this.getApplicationContext(), R.color.arnd_text_color_accent);
                        linearLayout.setBackgroundColor(defaultBgColor);
                        textView.setTextColor(postBgColor);
                    }
                    // The font file named in the metadata is loaded from the assets "fonts/"
                    // folder; a missing name or file falls back to Roboto.ttf.
                    try {
                        if (!postMeta.has(FeedStore.feedTextFontKey)) {
                            throw new Exception();
                        }
                        textView.setTypeface(Typeface.createFromAsset(FeedFullScreen.this.getApplicationContext().getAssets(), "fonts/" + postMeta.getString(FeedStore.feedTextFontKey)));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        textView.setTypeface(Typeface.createFromAsset(FeedFullScreen.this.getApplicationContext().getAssets(), "fonts/Roboto.ttf"));
                    }
                    // Text size is fitted to the portrait width minus 8 dp of padding on each
                    // side, and emoji are drawn 6 units larger than the text.
                    int feedHorizontalPadding = DimensionUtils.dpToPx(null, 8.0f) * 2;
                    int viewWidth = FeedFullScreen.this.screenWidth - feedHorizontalPadding;
                    int textSize = FeedAdapter.computeTextSize(FeedFullScreen.this.getApplicationContext(), FeedFullScreen.this.feeds.get(pagePosition).text, viewWidth);
                    textView.setTextSize(textSize);
                    textView.setEmojiSize(DimensionUtils.toPixelSize(textSize + 6));
                    layout = textFeed;
                    break;
                case 1:
                    ViewGroup imageLayout = (ViewGroup) FeedFullScreen.this.getLayoutInflater().inflate(R.layout.view_image, null);
                    AroundDownloadImageView imageItem = (AroundDownloadImageView) imageLayout.findViewById(R.id.singleAroundImageView);
                    imageItem.setLocallyAvailable(true);
                    // Runs when the image becomes available: it checks that the page still exists
                    // and that the media id matches, stores the new uri on the post and reloads
                    // the page if it is on screen, which starts the timer that loadPage held back.
                    imageItem.setFeedMedia(FeedFullScreen.this.glideManager, FeedFullScreen.this.feeds.get(pagePosition), new LongStringCallback() {
                        @Override
                        public void onPairAdded(long mediaId, String uri) {
                            if (pagePosition < FeedFullScreen.this.feeds.size() && feed.media_id == mediaId) {
                                feed.uri = uri;
                                FeedFullScreen.this.showPageIfCurrent(pagePosition);
                            }
                        }

                        @Override
                        public void onPairRemoved(long mediaId, String error) {
                            PairUtils.applyPair(this, mediaId, error);
                        }
                    }, true);
                    layout = imageLayout;
                    break;
                case 2:
                    ViewGroup audioLayout = (ViewGroup) FeedFullScreen.this.getLayoutInflater().inflate(R.layout.view_audio, null);
                    final AroundDownloadAudioView audioItem = (AroundDownloadAudioView) audioLayout.findViewById(R.id.singleAroundAudioView);
                    audioItem.audioSection.setLocallyAvailable(true);
                    audioItem.setTag("pageView_" + pagePosition);
                    // The tag lets loadPage and pauseCurrentMedia find this view by position. When
                    // the audio arrives the callback sets its uri, marks it local and retries the
                    // page if it is on screen.
                    audioItem.bindFeedData(FeedFullScreen.this.feeds.get(pagePosition), new LongStringCallback() {
                        @Override
                        public void onPairAdded(long mediaId, String audioUri) {
                            if (pagePosition < FeedFullScreen.this.feeds.size() && feed.media_id == mediaId) {
                                feed.uri = audioUri;
                                audioItem.audioSection.setAudioUri(Uri.parse(audioUri).toString());
                                audioItem.audioSection.setLocallyAvailable(true);
                                FeedFullScreen.this.showPageIfCurrent(pagePosition);
                            }
                        }

                        @Override
                        public void onPairRemoved(long mediaId, String error) {
                            PairUtils.applyPair(this, mediaId, error);
                        }
                    }, true);
                    // If loadPage ran before this view existed it reset pageRestored, so the new
                    // view becomes the current audio view and starts when its page is on screen.
                    if (!FeedFullScreen.this.pageRestored) {
                        FeedFullScreen.this.audioView = audioItem;
                        FeedFullScreen.this.showPageIfCurrent(pagePosition);
                    }
                    layout = audioLayout;
                    break;
                case 3:
                    View videoLayout = FeedFullScreen.this.getLayoutInflater().inflate(R.layout.view_video, null);
                    final AroundDownloadVideoView videoItem = (AroundDownloadVideoView) videoLayout.findViewById(R.id.singleAroundVideoView);
                    videoItem.setLocallyAvailable(true);
                    videoItem.setTag("pageView_" + pagePosition);
                    videoItem.bindFeed(FeedFullScreen.this.feeds.get(pagePosition), new LongStringCallback() {
                        @Override
                        public void onPairAdded(long mediaId, String videoUri) {
                            if (pagePosition < FeedFullScreen.this.feeds.size() && feed.media_id == mediaId) {
                                feed.uri = videoUri;
                                videoItem.setUpVideoUri(Uri.parse(videoUri));
                                videoItem.setLocallyAvailable(true);
                                FeedFullScreen.this.showPageIfCurrent(pagePosition);
                            }
                        }

                        @Override
                        public void onPairRemoved(long mediaId, String error) {
                            PairUtils.applyPair(this, mediaId, error);
                        }
                    }, true);
                    if (!FeedFullScreen.this.pageRestored) {
                        FeedFullScreen.this.videoView = videoItem;
                        FeedFullScreen.this.showPageIfCurrent(pagePosition);
                    }
                    layout = videoLayout;
                    break;
                // GIF pages need no reload on download, because loadPage starts the timer for type
                // 5 whether or not the file is local.
                case 5:
                    ViewGroup gifLayout = (ViewGroup) FeedFullScreen.this.getLayoutInflater().inflate(R.layout.view_gif, null);
                    final AroundDownloadGifView gifView = (AroundDownloadGifView) gifLayout.findViewById(R.id.singleAroundGifView);
                    gifView.setLocallyAvailable(true);
                    gifView.setFeedMedia(FeedFullScreen.this.feeds.get(pagePosition).media_id, FeedFullScreen.this.feeds.get(pagePosition), new LongStringCallback() {
                        @Override
                        public void onPairAdded(long mediaId, String gifUri) {
                            if (pagePosition < FeedFullScreen.this.feeds.size() && feed.media_id == mediaId) {
                                feed.uri = gifUri;
                                gifView.setUpGifUri(Uri.parse(gifUri));
                                gifView.setLocallyAvailable(true);
                            }
                        }

                        @Override
                        public void onPairRemoved(long mediaId, String error) {
                            PairUtils.applyPair(this, mediaId, error);
                        }
                    });
                    layout = gifLayout;
                    break;
                default:
                    // Unknown types get an empty View, and loadPage leaves their bar at 0.
                    layout = new View(FeedFullScreen.this);
                    break;
            }
            // The page view is its own key object, which isViewFromObject compares by identity and
            // destroyItem removes.
            container.addView(layout);
            return layout;
        }
    }
}
