package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the extracted frames side by side, each itemWidth wide and as tall as the strip.
 * itemFraction spreads the pixels left over by dividing the strip into whole-pixel items: with
 * itemWidth 100 and itemFraction 0.5, every second item is 101 px wide.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.FrameHolder> {

    int itemWidth;
    float itemFraction;
    private final Context context;
    private final List<ThumbnailFrame> frames = new ArrayList<>();

    public ThumbnailAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    /**
     * Frames arrive in time order from the extractor.
     */
    public void addFrame(ThumbnailFrame frame) {
        frames.add(frame);
        notifyItemInserted(frames.size() - 1);
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new FrameHolder(imageView);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        int width = itemWidth + (int) ((position + 1) * itemFraction) - (int) (position * itemFraction);
        holder.imageView.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        String path = frames.get(position).path;
        if (path != null) {
            Glide.with(context).load(new File(path)).into(holder.imageView);
        } else {
            holder.imageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    static class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        FrameHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
