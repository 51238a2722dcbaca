/*
 * Frame layout that measures itself as a square and shows one media item. bindMedia sets the type
 * icon, loads the image through Glide, and shows or hides a file size label.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.util.MessageFormatter;

public class SquareFrameLayout extends FrameLayout {

    ImageView photoView;
    TextView sizeText;
    ImageView typeIndicator;
    private boolean squareHeight;

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 0 of attrsGroupL chooses which dimension the square follows.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.attrsGroupL, 0, 0);
            squareHeight = a.getBoolean(0, false);
            a.getBoolean(1, false);
            a.recycle();
        } else {
            squareHeight = false;
        }
    }


    public void bindMedia(RequestManager glideRequests,
                          Integer type,
                          Uri uri,
                          long streamSize) {
        int typeId = MediaUtils.getTypeIconResource(type);
        // A type of -1 hides the type icon. Any other type shows the icon that MediaUtils maps it
        // to.
        if (type == -1) {
            typeIndicator.setVisibility(GONE);
        } else {
            typeIndicator.setVisibility(VISIBLE);
            typeIndicator.setImageResource(typeId);
        }
        photoView.setImageDrawable(null);
        // centerCrop fills the square. Disk caching is off, so each bind loads from the uri again,
        // and thumbnail(0.5f) shows a half-size image first.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        glideRequests.load(uri)
                .apply(options)
                .thumbnail(0.5f)
                .into(photoView);

        // -1 hides the label. RecentPhotoViewRail passes -1 when a row's size is 0.
        if (streamSize == -1) {
            sizeText.setVisibility(GONE);
        } else {
            sizeText.setVisibility(VISIBLE);
            sizeText.setText(MessageFormatter.formatFileSize(streamSize));
        }
    }

    // Measures as a square, using either the height or the width spec
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When squareHeight is true, the height spec is used for both sides. For example, a rail
        // 100px high gives 100x100 items.
        if (squareHeight) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    /**
     * Takes effect at the next measure pass, because no new layout is requested here.
     */
    public void setSquareHeight(boolean newVal) {
        this.squareHeight = newVal;
    }
}
