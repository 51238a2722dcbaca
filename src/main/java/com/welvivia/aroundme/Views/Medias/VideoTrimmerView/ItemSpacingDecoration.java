package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pads the thumbnail strip: sideOffset before the first item and after item thumbCount - 1, so
 * the strip can scroll its ends under the range seek bar's handles.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    int sideOffset;
    int thumbCount;

    public ItemSpacingDecoration(int sideOffset, int thumbCount) {
        this.sideOffset = sideOffset;
        this.thumbCount = thumbCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = position == 0 ? sideOffset : 0;
        outRect.right = position == thumbCount - 1 ? sideOffset : 0;
    }
}
