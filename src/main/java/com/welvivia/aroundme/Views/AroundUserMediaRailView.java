/*
 * Shows a horizontal rail of one user's shared chat media, loaded from the local database through
 * the androidx LoaderManager. The view is itself the loader callback. onCreateLoader reads a
 * "userid" from the args bundle and builds a MediaCursorLoader that runs the query off the main
 * thread. onLoadFinished shows or hides this view and an optional parent view based on the row
 * count, then installs a new MediaRailAdapter on the cursor. The adapter turns each row into a
 * GroupChatData, renders it in a FeedRailItemView as an image or audio tile, starts a download
 * when needed, and opens MediaViewer on tap.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.MediaViewer;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DatabaseHelper;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.PairUtils;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.adapters.CursorRecyclerAdapter;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.feed.MapsFragment;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AroundUserMediaRailView extends RelativeLayout implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loads one user's chat rows on a background thread; the loader framework delivers the
     * returned cursor to onLoadFinished.
     */
    public static class MediaCursorLoader extends androidx.loader.content.CursorLoader {
        private final Context context;

        /**
         * Null when the loader was created without an args bundle, and it is passed to the query
         * unchanged.
         */
        String userId;

        public MediaCursorLoader(Context context, String userId) {
            super(context);
            this.context = context;
            this.userId = userId;
        }

        @Override
        public Cursor loadInBackground() {
            DatabaseHelper mDbHelper = LocalDatabase.getHelper(getContext());
            mDbHelper.getReadableDatabase();
            // The third argument goes to ChatQueries as given, and the resulting cursor is what
            // onLoadFinished receives.
            Cursor mCursor = ChatQueries.queryChatsByType(
                    context, userId, 15);

            return mCursor;
        }
    }


    /**
     * Binds cursor rows to AroundFeedRailView's rail view holders, each built from the
     * feed_rail_item layout.
     */
    private static class MediaRailAdapter extends CursorRecyclerAdapter<AroundFeedRailView.FeedRailAdapter.FeedRailViewHolder> {

        /**
         * Holds download results that reached a holder bound to a different media id. A holder
         * bound to that id claims its entry on its next bind.
         */
        HashMap<Long,String> pendingUrlsByMediaId;

        private MediaRailAdapter(Context context, Cursor c,
                                 MediaRailListener listener, ExtendedStringListener sendButtonListener) {
            super(context, c);
            List<GroupChatData> chatMessages = new ArrayList<GroupChatData>();

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext=mime.getMimeTypeFromExtension("gif");

            pendingUrlsByMediaId = new HashMap<>();
        }

        public void setListener2(MediaRailListener listener2) {
        }

        @Override
        public void bindCursorViewHolder(AroundFeedRailView.FeedRailAdapter.FeedRailViewHolder holder,
                                   Cursor cursor, int position) {

            GroupChatData chat = ChatQueries.readChatFromCursor(cursor, false, true, false);


            // A missing final URL, either null or the literal text "null", falls back to the row's
            // media_global_uri column. getColumnIndexOrThrow throws if the query lacks that
            // column.
            if(chat.final_url == null || chat.final_url.equals("null"))
                chat.final_url = cursor.getString(cursor.getColumnIndexOrThrow(
                        "media_global_uri"
                ));

            // Sets a 10 pixel corner radius on the tile's clip path.
            holder.rootView.setforRounderCorner(10);


            // Types 1, 3 and 5 show the temp_url image, and type 2 takes the audio branch below.
            // Any other type sets no content in this block.
            if(chat.type == 1 ||
                    chat.type == 3 ||
                    chat.type == 5) {

                holder.rootView.setImgResource(Uri.parse(chat.temp_url));


            }

            else if(chat.type == 2) {
                // Audio is attached only when final_url holds a real value that is not an https
                // URL. An https file therefore has no duration read from it here; the download
                // branch further down handles it.
                if (  (chat.final_url != null) &&
                        !chat.final_url.equals("null") && !MessageFormatter.LinkHelper.isHttpsUrl(chat.final_url))

                    holder.rootView.setAudio(Uri.parse(chat.final_url));

                // The metadata JSON drives both the duration label and the icon colour of the
                // audio panel.
                JSONObject obj = FeedAdapter.parseMetaData(chat.metaData);

            // The stored duration is divided by 1000 before formatting, so a value of 125000 shows
            // as "02:05".
            if(obj.has(FeedStore.contentDurationKey)) {
                holder.timeView.setVisibility(View.VISIBLE);
                try {
                    long dura = obj.getLong(FeedStore.contentDurationKey);

                    holder.timeView.setText(DateUtils.formatElapsedTime(dura/1000));
                } catch (JSONException e) {
                    holder.timeView.setVisibility(View.GONE);
                }
            }

            else
                holder.timeView.setVisibility(View.GONE);

            holder.audioView.setVisibility(View.VISIBLE);

            // Any "recorded" key, whatever its value, selects the microphone icon on blue.
            // Otherwise the headphone icon on orange is used.
            if(obj.has("recorded")) {
                holder.indicatorView.setImageResource(R.drawable.ic_mic_white);
                holder.audioView.setBackgroundColor(
                        ContextCompat.getColor(getContext(), R.color.blue_500));
            }

            else {
                holder.indicatorView.setImageResource(R.drawable.ic_headphone_white_fg);
                holder.audioView.setBackgroundColor(
                        ContextCompat.getColor(getContext(), R.color.orange_500));
            }

            }




            // The listener captures this bind's chat, so a recycled holder opens the item it was
            // bound to last.
            holder.rootView.setOnClickListner(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openMediaViewer(chat.userid, chat.media_id);


                }
            });

            // When sender is 1, availability is decided from the URL. Otherwise it is decided from
            // the chat's msgseen flag.
            if(chat.sender==1){

                // A URL that is not https, or that is a Tenor URL, needs no download, so the
                // download indicator is hidden.
                if(!MessageFormatter.LinkHelper.isHttpsUrl(chat.final_url) ||
                        MessageFormatter.LinkHelper.isTenorUrl(chat.final_url)) {
                    holder.rootView.setLocallyAvailable(true);
                } else {

                    holder.rootView.setImgResource(Uri.parse(chat.temp_url));

                    // This callback on the item view handles finished downloads. A result for this
                    // holder's media id reveals the file; a result for any other id is parked in
                    // pendingUrlsByMediaId for the holder later bound to that id.
                    holder.rootView.setSecondaryFileDownloadListener(new LongStringCallback() {
                            @Override
                            public void onPairAdded(long mediaId, String url) {
                                if (chat.media_id == mediaId)
                                    holder.rootView.setLocallyAvailable(true);
                                else
                                    pendingUrlsByMediaId.put(mediaId, url);

                            }

                            @Override
                            public void onPairRemoved(long mediaId, String url) {
                                PairUtils.applyPair(this, mediaId, url);
                            }
                        });

                    // A parked result for this id is replayed through the callback just set and
                    // then removed, so it is replayed only once. Without one, a fresh download of
                    // final_url starts.
                    if(pendingUrlsByMediaId.get(chat.media_id) != null) {
                        holder.rootView.getSecondaryFileDownloadListener().onPairAdded(
                                chat.media_id, pendingUrlsByMediaId.get(chat.media_id));
                        pendingUrlsByMediaId.remove(chat.media_id);
                    }

                    else
                        holder.rootView.downloadMedia(chat.media_id, chat.final_url,
                                1);

                }


            }

            else {


                // When msgseen is 0, the indicator is shown and the chat media download starts;
                // onChatAdded hides the indicator when it completes. Any other msgseen value
                // counts as already available.
                if(chat.msgseen==0){
                    holder.rootView.setLocallyAvailable(false);

                    holder.rootView.setOnChatUploadListener(new GroupChatListener() {
                        @Override
                        public void onChatAdded(GroupChatData chat2) {
                            holder.rootView.setLocallyAvailable(true);
                        }

                        @Override
                        public void onChatRemoved(GroupChatData chat2) {
                        }
                    });

                    holder.rootView.downloadChatMedia(chat.final_url, chat, chat.media_id,
                            null
                    );

                }


                else {
                    holder.rootView.setLocallyAvailable(true);
                }


            }


        }

        /**
         * Starts MediaViewer with the user id and media id as extras. FLAG_ACTIVITY_NEW_TASK lets
         * startActivity succeed even when getContext() is not an Activity.
         */
        void  openMediaViewer(String userID, Long messageId) {
            Intent intent = new Intent(getContext().getApplicationContext(),
                    MediaViewer.class);
            intent.putExtra("userID",userID);
            intent.putExtra("mediaID",messageId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }


        /**
         * viewType is ignored, so every row inflates the same feed_rail_item layout.
         */
        @Override
        public AroundFeedRailView.FeedRailAdapter.FeedRailViewHolder createCursorViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.feed_rail_item, parent, false);
            return new AroundFeedRailView.FeedRailAdapter.FeedRailViewHolder(view, true);
        }

        public void setJobListener(ExtendedStringListener listner2) { }

    }


    public interface MediaRailListener {

    }

    /**
     * Kept so that each adapter created in onLoadFinished receives the current listener.
     */
    ExtendedStringListener  sendButtonListener;
    private final RecyclerView recyclerView;

    /**
     * Every touch event, whatever its action, first notifies touchListener and then dispatches
     * normally, so the return value is the default result.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(touchListener !=null)
            touchListener.onTouched();

        return super.dispatchTouchEvent(ev);
    }

    private MediaRailListener mediaListener;
    private MapsFragment.TouchListener touchListener = null;

    public AroundUserMediaRailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    final TextView  headingView, amountView;

    /**
     * Inflates recent_photo_view into this layout. The findViewById calls depend on that inflate
     * having run first. The photo_list RecyclerView is set to scroll horizontally.
     */
    public AroundUserMediaRailView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.recent_photo_view, this);

        recyclerView = findViewById(R.id.photo_list);
        recyclerView.setBackground(null);

        headingView = findViewById(R.id.headingTag);
        amountView = findViewById(R.id.amountTag);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * With args, the user id is read from "userid" and the "Shared medias" heading is shown.
     * Without args, the heading is hidden and the loader queries with a null user id.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String userId = null;

        if(args!=null){
            userId = args.getString("userid");
            headingView.setVisibility(View.VISIBLE);
            headingView.setText("Shared medias");
        }
        else {
            headingView.setVisibility(View.GONE);

        }

            return new MediaCursorLoader(getContext(), userId);

    }

    /**
     * An empty cursor hides this view and parentView. Otherwise both are shown and amountView
     * displays the row count, so 7 rows show "7". Every load builds a new adapter with the
     * listeners currently held.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {

        if(data.getCount() == 0) {
            this.setVisibility(View.GONE);
            if(parentView !=null)
                parentView.setVisibility(View.GONE);
        }

        else {
            this.setVisibility(View.VISIBLE);
            if(parentView !=null)
                parentView.setVisibility(View.VISIBLE);
            amountView.setVisibility(View.VISIBLE);
            amountView.setText(String.valueOf(data.getCount()));
        }

        recyclerView.setAdapter(new MediaRailAdapter(getContext(), data, mediaListener,
                sendButtonListener));
    }

    /**
     * Detaches the cursor from the current adapter. The adapter is cast and dereferenced, so
     * onLoadFinished must already have set one.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        ((CursorRecyclerAdapter)recyclerView.getAdapter()).changeCursor(null);
    }




    /**
     * Optional outer view whose visibility follows this rail's in onLoadFinished.
     */
    View parentView;
    /**
     * Stores the listener for future adapters and passes it to the current one. The cast requires
     * the current adapter to be a MediaRailAdapter.
     */
    public void setListener(MediaRailListener listener) {
        this.mediaListener = listener;
        if(this.recyclerView.getAdapter() != null)
            ((MediaRailAdapter)this.recyclerView.getAdapter()).
                setListener2(listener);
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setSendButtonListener(ExtendedStringListener sendButtonListener) {
        this.sendButtonListener = sendButtonListener;
        if(this.recyclerView.getAdapter() != null)
            ((MediaRailAdapter)this.recyclerView.getAdapter()).
                    setJobListener(sendButtonListener );
    }

    /**
     * Notified from dispatchTouchEvent on every touch that reaches this view.
     */
    public void setTouchListener(MapsFragment.TouchListener listener) {
        this.touchListener = listener;
    }
}
