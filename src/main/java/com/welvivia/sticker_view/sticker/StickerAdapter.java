/*
 * Shows stickers as square cells in a RecyclerView grid. The owning fragment passes in the sticker
 * list through setStickers and the cell side through setItemHeight, and each call rebinds every
 * visible cell. onCreateViewHolder inflates a cell and gives it the adapter's context. bind sizes
 * the cell, loads the sticker's file path through Glide with a cross-fade, and wires taps to the
 * shared StickerClickListener.
 */
package com.welvivia.sticker_view.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.sticker.ui.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

final class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder>
{
    /**
     * The adapter's own list; setStickers copies into it, so the caller may clear or reuse the
     * list it passed.
     */
    private final ArrayList<StickerItem> stickers;
    Context context;
    private final StickerClickListener listener;
    /**
     * Side length in pixels, applied to both the width and the height of every cell; it stays 0
     * until setItemHeight is called.
     */
    private int itemHeight;

    StickerAdapter(Context context, StickerClickListener listener)
    {
        this.listener = listener;
        this.stickers = new ArrayList<>();
        this.context = context;
    }

    @Override
    public long getItemId(int position)
    {
        return 1;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position)
    {
        holder.bind(listener, stickers.get(position), itemHeight);
    }

    @Override
    public void onViewRecycled(StickerViewHolder holder)
    {
    }

    @Override
    public int getItemCount()
    {

        return stickers.size();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sticker_item, parent, false);
        return new StickerViewHolder(context, view);
    }

    void setItemHeight(int height)
    {
        itemHeight = height;
        notifyDataSetChanged();
    }

    void setStickers(ArrayList<StickerItem> list)
    {
        this.stickers.clear();
        this.stickers.addAll(list);
        notifyDataSetChanged();
    }

    interface StickerClickListener
    {
        void onStickerClick(StickerItem sticker);

        /**
         * Receives the tapped ImageView itself, not the sticker item.
         */
        void onStickerLongClick(View sticker);
    }

    class StickerViewHolder extends RecyclerView.ViewHolder
    {
        Context context;
        private ImageView imageView;

        public StickerViewHolder(Context context, View itemView)
        {
            super(itemView);
            this.context = context;
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }

        public void bind(StickerClickListener listener, StickerItem sticker, int itemHeight)
        {
            // The layout params are edited in place, which does not start a layout pass by itself,
            // so requestLayout follows.
            itemView.getLayoutParams().height = itemHeight;
            itemView.getLayoutParams().width = itemHeight;
            itemView.requestLayout();
            Glide.with(context).load(sticker.filePath).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
            if (listener != null)
            {
                imageView.setOnClickListener(v -> listener.onStickerClick(sticker));
                // Returning true consumes the long press, so the click handler does not also run.
                imageView.setOnLongClickListener(v -> { listener.onStickerLongClick(v); return true; });
            }
            else
            {
                // Clearing both handlers keeps a recycled cell from holding on to the callbacks it
                // got for an earlier sticker.
                imageView.setOnClickListener(null);
                imageView.setOnLongClickListener(null);
            }
        }
    }
}
