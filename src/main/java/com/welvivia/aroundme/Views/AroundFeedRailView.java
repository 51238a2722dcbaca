/*
 * Shows one user's posts as a horizontal rail and serves as its own loader callbacks.
 * onCreateLoader reads the user id and seen-count flag from the arguments and sets the heading.
 * FeedCursorLoader then queries FeedStore off the main thread, oldest first. onLoadFinished hides
 * the whole view on an empty result or shows the count, then wraps the cursor in a fresh
 * FeedRailAdapter. The adapter turns each row into a GroupFeedData and binds text, audio or image
 * content into a FeedRailItemView. It starts a media download when a post is not yet local and
 * opens FeedFullScreen on click. Listeners set on the view are kept in fields so each later
 * adapter receives them, and are also handed to an adapter that already exists.
 */
package com.welvivia.aroundme.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.adapters.CursorRecyclerAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.feed.MapsFragment.TouchListener;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AroundFeedRailView extends RelativeLayout implements LoaderManager.LoaderCallbacks<Cursor> {
    private final RecyclerView photoList;
    private TouchListener touchListener = null;
    final TextView headingView;
    ExtendedStringListener sendButtonListener;
    View contentView;
    /**
     * Set only from loader arguments; it stays null if onCreateLoader never gets arguments, and
     * the loader then queries with a null user.
     */
    String userId = null;
    /**
     * Defaults to true and is copied into each new adapter in onLoadFinished, so changing it
     * affects only the next load.
     */
    boolean showPostSeenCount = true;
    final TextView amountView;
    private FeedRailListener listener;

    public AroundFeedRailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public AroundFeedRailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.single_user_feed_view, this);
        photoList = findViewById(R.id.photo_list);
        headingView = findViewById(R.id.headingTag);
        contentView = findViewById(R.id.wholeView);
        // The content area stays hidden until onCreateLoader receives arguments.
        contentView.setVisibility(GONE);
        amountView = findViewById(R.id.amountTag);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        // Reverse layout puts adapter position 0 at the end edge of the horizontal rail, so with
        // the loader's ascending timestamp order the oldest post sits at that edge and newer ones
        // extend toward the start.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        photoList.setLayoutManager(layoutManager);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        photoList.setItemAnimator(animator);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The heading becomes "Your posts" only when the argument's user id equals the signed-in
        // Firebase uid; any other id keeps "Posts".
        String heading = "Posts";
        if (args != null) {
            userId = args.getString("userid");
            showPostSeenCount = args.getBoolean("showPostSeenCount", true);
            heading = userId.equals(TabbedActivity.getFirebaseUser().getUid()) ? "Your posts" : heading;
            contentView.setVisibility(VISIBLE);
            headingView.setVisibility(VISIBLE);
            headingView.setText(heading);
        } else {
            headingView.setVisibility(GONE);
            headingView.setText("Posts");
        }
        // userId keeps its last value, so a call without arguments queries the user from the
        // previous arguments.
        return new FeedCursorLoader(getContext(), userId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // An empty cursor hides this whole view, not just the content, and a later non-empty load
        // makes it visible again; the adapter is installed either way.
        if (data.getCount() == 0) setVisibility(GONE);
        else {
            setVisibility(VISIBLE);
            amountView.setVisibility(VISIBLE);
            amountView.setText(String.valueOf(data.getCount()));
        }
        // A new adapter per load picks up the current listener fields and seen-count flag.
        photoList.setAdapter(new FeedRailAdapter(getContext(), data, listener, sendButtonListener, showPostSeenCount));
    }

    /**
     * Releases the loader's cursor from the current adapter; this relies on onLoadFinished having
     * already installed an adapter.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((CursorRecyclerAdapter) photoList.getAdapter()).changeCursor(null);
    }

    /**
     * Kept for adapters built by later loads and also handed to the current one if a load has
     * finished.
     */
    public void setListener(FeedRailListener listener) {
        this.listener = listener;
        if (photoList.getAdapter() != null) {
            ((FeedRailAdapter) photoList.getAdapter()).setFeedListener(listener);
        }
    }

    /**
     * Only disabling has an effect: on API 21 and above it zeroes the rail's elevation, and
     * passing true leaves the elevation as it is.
     */
    public void setLocalElevation(boolean enable) {
        if (!enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                photoList.setElevation(0);
            }
        }
    }

    public void setSendButtonListener(ExtendedStringListener sendButtonListener) {
        this.sendButtonListener = sendButtonListener;
        if (photoList.getAdapter() != null) {
            ((FeedRailAdapter) photoList.getAdapter()).setSendListener(sendButtonListener);
        }
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }


    /**
     * Every touch event, including moves and ups, reaches the touch listener before normal
     * dispatch, so it fires several times per gesture; the dispatch result is returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) this.touchListener.onTouched();
        return super.dispatchTouchEvent(ev);
    }

    public interface FeedRailListener {

    }

    /**
     * Static, so it keeps no reference to the enclosing view; it keeps only the Context and the
     * user id given at construction.
     */
    @SuppressLint("StaticFieldLeak")
    public static class FeedCursorLoader extends CursorLoader {
        String userId;
        private final Context context;

        public FeedCursorLoader(Context context, String userId) {
            super(context);
            this.context = context;
            this.userId = userId;
        }

        /**
         * CursorLoader calls this on a worker thread; rows come back sorted by ascending
         * timestamp.
         */
        @Override
        public Cursor loadInBackground() {
            return FeedStore.queryFeedsByUser(context, userId, FeedStore.FeedSortOrder.TIMESTAMP_ASC);
        }
    }


    public static class FeedRailAdapter extends CursorRecyclerAdapter<FeedRailAdapter.FeedRailViewHolder> {

        boolean showSeenCount = true;

        public FeedRailAdapter(Context context, Cursor cursor, FeedRailListener feedRailListener, ExtendedStringListener sendListener, boolean showPostSeenCount) {
            super(context, cursor);
            this.showSeenCount = showPostSeenCount;
        }

        private ArrayList<String> imageExtensions = new ArrayList<>();
        String imgMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif");

        @Override
        public FeedRailViewHolder createCursorViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_rail_item, parent, false);
            // The holder's flag is inverted: passing !showSeenCount makes the holder hide the seen
            // section exactly when the count is not to be shown.
            FeedRailViewHolder viewHolder = new FeedRailViewHolder(view, !showSeenCount);
            return viewHolder;
        }

        @Override
        public void bindCursorViewHolder(FeedRailViewHolder holder, Cursor cursor, int position) {
            // Reads the row the cursor currently points at into a GroupFeedData and binds that.
            GroupFeedData feed = FeedStore.readFeedFromCursor(cursor);
            bindFeed(holder, feed);
        }

        public void setFeedListener(FeedRailListener feedRailListener) {
        }

        public void setSendListener(ExtendedStringListener sendListener) {
        }

        public void bindFeed(@NonNull FeedRailViewHolder holder, GroupFeedData feed) {
            // The metadata JSON carries optional styling and duration keys; each block below falls
            // back to defaults when its key is absent.
            JSONObject metaData = FeedAdapter.parseMetaData(feed.metaData);

            int defTextColor = ContextCompat.getColor(getContext(), R.color.grey_100);
            try {
                // A missing key throws on purpose to reach the same fallback as an unparsable
                // color string, for which Color.parseColor throws.
                if (!metaData.has(FeedStore.feedBgColorKey)) throw new Exception();
                String bgColorStr = metaData.getString(FeedStore.feedBgColorKey);
                int bgColor = Color.parseColor(bgColorStr);
                holder.bodyView.setBackgroundColor(bgColor);
                // Text uses the accent color when the background equals the default grey_100 and
                // white on any other color; for example "#FF0000" gives white text.
                int textColor = ContextCompat.getColor(getContext(),
                        bgColor == defTextColor ? R.color.arnd_text_color_accent : R.color.white);
                holder.rootView.textView.setTextColor(textColor);
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback paints the default grey_100 background with accent text.
                int mainTextColor = ContextCompat.getColor(getContext(), R.color.arnd_text_color_accent);
                holder.bodyView.setBackgroundColor(defTextColor);
                holder.rootView.textView.setTextColor(mainTextColor);
            }
            try {
                if (!metaData.has(FeedStore.feedTextFontKey)) throw new Exception();
                // The font name from metadata is read as a file under the assets "fonts/" folder;
                // a missing key or a failed load falls back to fonts/Roboto.ttf.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"
                        + metaData.getString(FeedStore.feedTextFontKey));
                holder.rootView.textView.setTypeface(typeface);
            } catch (Exception e) {
                e.printStackTrace();
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto.ttf");
                holder.rootView.textView.setTypeface(typeface);
            }
            holder.seenCountView.setText(String.valueOf(feed.feedSeenCount));
            // Both extras are hidden first because holders are recycled; only the audio branch,
            // type 2, turns them back on.
            holder.timeView.setVisibility(GONE);
            holder.audioView.setVisibility(GONE);
            if (feed.type == 0) {
                holder.rootView.setText(feed.text);
            } else if (feed.type == 2) {
                // A local uri must be non-null, not the literal text "null" and not an https link;
                // otherwise no audio source is set here.
                if (feed.uri != null && !feed.uri.equals("null") && !MessageFormatter.LinkHelper.isHttpsUrl(feed.uri)) {
                    Uri uri = Uri.parse(feed.uri);
                    holder.rootView.setAudio(uri);
                }
                if (metaData.has(FeedStore.contentDurationKey)) {
                    holder.timeView.setVisibility(VISIBLE);
                    try {
                        long duration = metaData.getLong(FeedStore.contentDurationKey);
                        // The duration is stored in milliseconds; 75000 becomes 75 seconds and
                        // formats as "01:15". A non-numeric value hides the time label again.
                        String durationText = DateUtils.formatElapsedTime(duration / 1000);
                        holder.timeView.setText(durationText);
                    } catch (JSONException e) {
                        holder.timeView.setVisibility(GONE);
                    }
                } else {
                    holder.timeView.setVisibility(GONE);
                }
                holder.audioView.setVisibility(VISIBLE);
            } else if (feed.type == 1 || feed.type == 3
                    || feed.type == 5) {
                // Image types 1, 3 and 5 use the local uri under the same test and otherwise load
                // semi_uri instead.
                if (feed.uri != null && !feed.uri.equals("null") && !MessageFormatter.LinkHelper.isHttpsUrl(feed.uri))
                    holder.rootView.setImgResource(Uri.parse(feed.uri));
                else {
                    Uri uri = Uri.parse(feed.semi_uri);
                    holder.rootView.setImgResource(uri);
                }
            }
            holder.rootView.setOnClickListner(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFullScreen(feed.userid, feed.username, feed.feedRow);
                }
            });
            // Text posts and posts with a non-zero ifseen count as local. Any other post is marked
            // unavailable and its media download starts. The callback's onFeedLiked then sets
            // ifseen to 3 on this bound GroupFeedData and marks the item available.
            if (feed.type == 0 || feed.ifseen != 0) {
                holder.rootView.setLocallyAvailable(true);
            } else {
                holder.rootView.setLocallyAvailable(false);
                holder.rootView.setOnFeedUploadListener(new FeedListener() {
                    @Override
                    public void onFeedClicked(FeedData feedData) {

                    }

                    @Override
                    public void onFeedLiked(FeedData feedData) {
                        feed.ifseen = 3;
                        holder.rootView.setLocallyAvailable(true);
                    }

                });
                holder.rootView.downloadFeedMedia(feed.uri, feed, feed.media_id, null);
            }
            holder.rootView.setforRounderCorner(10);
        }

        /**
         * Opens FeedFullScreen aimed at the tapped post by passing its user and its feed row as
         * "targetFeed".
         */
        void openFullScreen(String userId, String userName, Long row) {
            Intent intent = new Intent(getContext(), FeedFullScreen.class);
            intent.putExtra("username", userName);
            intent.putExtra("userid", userId);
            intent.putExtra("targetFeed", row);

            getContext().startActivity(intent);
        }

        @Override
        public long getRowId(Cursor cursor) {
            long id = super.getRowId(cursor);
            return id;
        }


        public static class FeedRailViewHolder extends RecyclerView.ViewHolder {
            ImageView indicatorView;
            TextView timeView;
            TextView seenCountView;
            FeedRailItemView rootView;

            /**
             * When the flag is true the seen section is hidden and the item root is painted black.
             */
            public FeedRailViewHolder(@NonNull View itemView, boolean showSeenCount) {
                super(itemView);
                rootView = itemView.findViewById(R.id.wholeView);
                bodyView = itemView.findViewById(R.id.bodyView);
                seenCountView = itemView.findViewById(R.id.feedRailSeenCount_TextView);
                seenSectionView = itemView.findViewById(R.id.seenSectionLayout);
                timeView = itemView.findViewById(R.id.timeIndication);
                indicatorView = itemView.findViewById(R.id.itemIndication);
                audioView = itemView.findViewById(R.id.audioView);
                if (showSeenCount)
                {
                    hideSeenSection();
                    rootView.setBackgroundColor(ContextCompat.getColor(seenCountView.getContext(), R.color.black));
                }
            }

            View bodyView;
            View audioView;
            View seenSectionView;

            public void hideSeenSection() {
                seenSectionView.setVisibility(GONE);
            }
        }
    }


}
