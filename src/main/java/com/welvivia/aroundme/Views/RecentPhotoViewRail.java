/*
 * Shows a horizontal rail of recent media rows read through a cursor loader, with multi-selection
 * tracked inside the adapter. The loader callbacks build a new PhotoAdapter for each finished
 * cursor. That adapter gets whatever selection and send listeners the rail holds at that moment.
 * The two setters store a listener and also push it into an adapter that already exists, so they
 * can be called before or after the load. Taps and the item's job callbacks add media to or remove
 * it from the adapter's selectedMedia list, then notify the selection listener. updateSendButton
 * tells the send listener when the selection count reaches one or falls to zero.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.adapters.CursorRecyclerAdapter;
import com.welvivia.aroundme.data.MediaUtils;

import java.util.ArrayList;

public class RecentPhotoViewRail extends RelativeLayout implements LoaderManager.LoaderCallbacks<Cursor> {
    private final RecyclerView photoList;
    public PhotoAdapter adapter;
    private PhotoSelectionListener listener;
    ExtendedStringListener sendButtonListener;

    public RecentPhotoViewRail(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentPhotoViewRail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.recent_photo_view, this);
        photoList = findViewById(R.id.photo_list);
        photoList.setBackground(null);
        // Items are laid out left to right and are not reversed.
        RecyclerView.LayoutManager layout = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        photoList.setLayoutManager(layout);
        photoList.setItemAnimator(new DefaultItemAnimator());
        // The shared layout has heading and count labels, and this rail hides both.
        findViewById(R.id.headingTag).setVisibility(GONE);
        findViewById(R.id.amountTag).setVisibility(GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MediaCursorLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every finished load replaces the adapter, so the previous adapter's selectedMedia list
        // is dropped along with it.
        adapter = new PhotoAdapter(getContext(), data, MediaCursorLoader.queryUri, listener, sendButtonListener);
        photoList.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorRecyclerAdapter) photoList.getAdapter()).changeCursor(null);
    }

    /**
     * The listener is kept in a field so that adapters built by later loads receive it too.
     */
    public void setListener(PhotoSelectionListener listener) {
        this.listener = listener;
        if (photoList.getAdapter() != null) {
            ((PhotoAdapter) photoList.getAdapter()).setPhotoListener(listener);
        }
    }

    public void setSendButtonListener(ExtendedStringListener listener) {
        this.sendButtonListener = listener;
        if (photoList.getAdapter() != null) {
            ((PhotoAdapter) photoList.getAdapter()).setSendListener(listener);
        }
    }

    /**
     * Returns the adapter's own list rather than a copy. adapter is only assigned in
     * onLoadFinished, so call this after a load has finished.
     */
    public ArrayList<MediaData> getMediaArrayList (){
        return adapter.selectedMedia;
    }

    /**
     * Binds one media row per cursor position, and keeps the selected items in selection order in
     * selectedMedia.
     */
    private static class PhotoAdapter extends CursorRecyclerAdapter<PhotoAdapter.ViewHolder> {
        private final Uri baseUri;
        private PhotoSelectionListener listener;
        /**
         * contains and remove on this list rely on MediaData's equals, because each bind builds a
         * new MediaData for the row.
         */
        public ArrayList<MediaData> selectedMedia = new ArrayList<>();
        RequestManager glideRequests;
        ExtendedStringListener sendButtonListener;

        private PhotoAdapter(Context context, Cursor cursor, Uri baseUri, PhotoSelectionListener listener,
                             ExtendedStringListener sendButtonListener) {
            super(context, cursor);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mime.getMimeTypeFromExtension("gif");
            this.baseUri = baseUri;
            this.listener = listener;
            this.sendButtonListener = sendButtonListener;
            // One Glide request manager, tied to the adapter's context, serves every bound item.
            this.glideRequests = Glide.with(context);
        }

        @Override
        public ViewHolder createCursorViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_photo_view_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void bindCursorViewHolder(final ViewHolder holder, final Cursor cursor, int position) {
            // Clears the image a recycled holder may still show before the new load starts.
            holder.thumbnail.setImageDrawable(null);
            // The cursor must have the _ID, MIME_TYPE and MEDIA_TYPE columns, or
            // getColumnIndexOrThrow throws IllegalArgumentException.
            final long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
            String mediaType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));

            final MediaData media = new MediaData();
            media.mediaSize = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            // The item uri is the base uri with the row id appended as a path segment, for example
            // base/42 for id 42.
            media.uri = Uri.withAppendedPath(this.baseUri, Long.toString(id)).toString();
            media.type = MediaUtils.getMediaTypeFromMime(mimeType, Integer.parseInt(mediaType));
            // Holders are recycled, so the checked state is set again from the selection list on
            // every bind.
            if (selectedMedia.contains(media)) {
                holder.wholeView.setChecked(true);
            } else {
                holder.wholeView.setChecked(false);
            }
            long mediaSize = media.mediaSize;
            // An unknown size is passed on as -1 so the size label is hidden
            if (mediaSize == 0) mediaSize =-1;
            holder.wholeView.bindMedia(glideRequests, media.type, Uri.parse(media.uri), mediaSize);
            // onStringChanged is the deselect path and onStringSelected is the select path. Both
            // update the send button before they notify the listener.
            holder.wholeView.setJobListener(new ExtendedStringListener() {
                @Override
                public void onStringChanged(String newChange) {
                    holder.wholeView.setChecked(false);
                    selectedMedia.remove(media);
                    updateSendButton();
                    if (listener != null) {
                        listener.onSelectionChanged(selectedMedia);
                    }
                }

                @Override
                public void onStringSelected(String selected) {
                    holder.wholeView.setChecked(true);
                    selectedMedia.add(media);
                    updateSendButton();
                    if (listener != null) {
                        listener.onSelectionChanged(selectedMedia);
                    }
                }
            });

            // A tap always checks the item and adds it only if it is not already selected. Both
            // listener calls run only when a listener is set.
            holder.wholeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.wholeView.setChecked(true);
                    if (!selectedMedia.contains(media)) {
                        selectedMedia.add(media);
                        updateSendButton();
                    }
                    if (listener != null) {
                        listener.onSelectionChanged(selectedMedia);
                        PhotoAdapter.this.listener.onItemClicked(media, selectedMedia);
                    }
                }
            });
        }


        public void setPhotoListener(PhotoSelectionListener listener) {
            this.listener = listener;
        }

        public void setSendListener(ExtendedStringListener listener) {
            this.sendButtonListener = listener;
        }

        /**
         * Fires only at the edges of the selection count: a size of 1 calls onStringSelected and a
         * size of 0 calls onStringChanged. For example, selecting A gives size 1 and
         * onStringSelected. Selecting B gives size 2 and no call. Removing B gives size 1 and
         * onStringSelected again. Removing A gives size 0 and onStringChanged.
         */
        void updateSendButton() {
            if (selectedMedia.size() == 1) {
                if (sendButtonListener != null) {
                    sendButtonListener.onStringSelected("");
                }
            } else if (selectedMedia.size() == 0) {
                if (sendButtonListener != null) {
                    sendButtonListener.onStringChanged("");
                }
            }
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            MediaSquareFrameLayout wholeView;
            ImageView thumbnail;

            ViewHolder(View itemView) {
                super(itemView);
                wholeView = (MediaSquareFrameLayout) itemView.findViewById(R.id.wholeView);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                ImageView typeIndicator = (ImageView) itemView.findViewById(R.id.typeIndicator);
            }
        }
    }

    /**
     * onItemClicked receives the tapped media and the adapter's live selection list.
     */
    public interface PhotoSelectionListener {
        void onItemClicked(MediaData item, ArrayList<MediaData> mediaIds);

        void onSelectionChanged(ArrayList<MediaData> mediaIds);
    }
}
