/*
 * Horizontal strip of media thumbnails with single-item highlighting, reusing the
 * recent_photo_view layout with its heading and count hidden. setMedia installs a new
 * PhotoRailAdapter over the given list. It must run before setSelection, which dereferences that
 * adapter and the stored list. setSelection replaces the highlighted position, scrolls to keep two
 * items visible ahead in the direction of travel and rebinds the old and new rows. Tapping a
 * thumbnail passes the bound MediaData to the PhotoSelectionListener given to setMedia.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.R;

import java.util.ArrayList;

public class AroundPhotoRail extends FrameLayout {
    private final RecyclerView photoList;
    /**
     * -1 means nothing is selected yet; the first setSelection then neither scrolls nor rebinds a
     * previous row.
     */
    int selectedPosition = -1;
    PhotoRailAdapter adapter;
    ArrayList<MediaData> mediaList;

    public AroundPhotoRail(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each call replaces the adapter, so any earlier highlight state is discarded.
     */
    public void setMedia(ArrayList<MediaData> list, Uri currentPhotoUri, RecentPhotoViewRail.PhotoSelectionListener selectionListener) {
        this.mediaList = list;
        adapter = new PhotoRailAdapter(getContext(), list, currentPhotoUri, selectionListener);
        photoList.setAdapter(adapter);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public AroundPhotoRail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.recent_photo_view, this);
        photoList = findViewById(R.id.photo_list);
        photoList.setBackground(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        photoList.setLayoutManager(layoutManager);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        photoList.setItemAnimator(animator);
        findViewById(R.id.headingTag).setVisibility(GONE);
        findViewById(R.id.amountTag).setVisibility(GONE);
    }

    /**
     * Keeps two items of lookahead: from 3 to 5 in a list of 10 it scrolls to 7 since 10 > 7,
     * while moving back to 1 skips scrolling because 1 - 2 is negative.
     */
    public void setSelection(int position) {
        adapter.selectedItems.clear();
        adapter.selectedItems.put(position,true);
        // Selecting the same position again takes the backward branch, since it is not greater
        // than the old one.
        if (selectedPosition != -1) {
            if (selectedPosition < position) {
                // scrolling forward
                if (mediaList.size() > position +2) photoList.scrollToPosition(position +2);
            } else {
                //scrolling backward
                if (position -2 >= 0) photoList.scrollToPosition(position -2);
            }
            // Rebinding the old position clears its highlight, because selectedItems no longer
            // holds it.
            adapter.notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        adapter.notifyItemChanged(position);
    }



    private static class PhotoRailAdapter extends RecyclerView.Adapter<PhotoRailAdapter.PhotoViewHolder> {
        Context context;
        RequestManager requestManager;
        ArrayList<MediaData> mediaList;
        /**
         * Holds at most one true entry, because setSelection clears it before each put.
         */
        SparseBooleanArray selectedItems = new SparseBooleanArray();

        private RecentPhotoViewRail.PhotoSelectionListener listener;

        static class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbView;
            MediaSquareFrameLayout frameView;

            PhotoViewHolder(View itemView) {
                super(itemView);
                frameView = itemView.findViewById(R.id.wholeView);
                thumbView = itemView.findViewById(R.id.thumbnail);
                ImageView typeIndicator = itemView.findViewById(R.id.typeIndicator);
                // Passes false to setCheckBoxHidden for every item.
                frameView.setCheckBoxHidden(false);
            }
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, final int position) {
           // The highlight is reapplied on every bind because holders are recycled.
           if (selectedItems.get(position)) {
                holder.frameView.highlight();
            } else {
                holder.frameView.unhighlight();
            }

            // Glide loads the full uri and shows a request at 0.4 of the size as a placeholder
            // thumbnail first.
            com.bumptech.glide.Glide.with(context)
                    .load(Uri.parse(mediaList.get(position).uri))
                    .thumbnail(.4f)
                    .into(holder.thumbView);
            MediaData mediaData = mediaList.get(position);
            // A recorded size of 0 is handed on as -1.
            long size = mediaData.mediaSize != 0 ? mediaData.mediaSize : -1;
            holder.frameView.bindMedia(requestManager, mediaData.type, Uri.parse(mediaData.uri), size);
            // The click reports the item at the position captured when this holder was bound.
            holder.thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClicked(mediaList.get(position), null);
                }
            });
        }

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_photo_view_item, parent, false);
            return new PhotoViewHolder(photoView);
        }

        private PhotoRailAdapter(Context context, ArrayList<MediaData> list, Uri currentPhotoUri, RecentPhotoViewRail.PhotoSelectionListener selectionListner) {
            this.context = context;
            this.mediaList = list;
            this.listener = selectionListner;
            this.requestManager = com.bumptech.glide.Glide.with(context);
        }
    }
}
