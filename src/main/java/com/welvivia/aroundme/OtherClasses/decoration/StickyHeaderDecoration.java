/*
 * Reserves a top inset above each item that isHeaderPosition selects and draws a header into that
 * space. getItemOffsets sizes the inset from a header built by createHeaderHolder. onDrawOver
 * rebuilds the header for each visible selected item and draws it just above the item, so it
 * scrolls along. Both hooks come from subclasses.
 */
package com.welvivia.aroundme.OtherClasses.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    Context context;

    public StickyHeaderDecoration(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Views whose adapter position is unknown, such as ones being removed, get no inset.
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        int headerHeight = 0;
        if (childAdapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(childAdapterPosition, parent)) {
            headerHeight = createHeaderHolder(parent, context, childAdapterPosition, true).itemView.getHeight();
        }
        // Example: a 40 px header gives its item a 40 px gap above it.
        outRect.set(0, headerHeight, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
            final View view = parent.getChildAt(getChildIndex(parent, layoutPos));
            final int adapterPosition = parent.getChildAdapterPosition(view);
            if (adapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(adapterPosition, parent)) {
                final View headerView = createHeaderHolder(parent, context, adapterPosition, false).itemView;
                // Save and restore stop one header's translation from shifting the next.
                c.save();
                final int left = view.getLeft();
                // An item whose top is at y=300 with a 40 px header gets the header drawn from
                // y=260.
                final int top = getHeaderTranslationY(parent, view, headerView, adapterPosition, layoutPos);
                c.translate(left, top);
                headerView.draw(c);
                c.restore();
            }
        }
    }

    // implemented by subclasses
    public boolean isHeaderPosition(int itemPosition, RecyclerView parent) {
        // Throw null raises a NullPointerException, so every subclass in use must override both
        // hooks.
        throw null;
    }

    // implemented by subclasses
    RecyclerView.ViewHolder createHeaderHolder(RecyclerView parent, Context context, int headerPosition, boolean isSctich) {
        throw null;
    }

    // for Android API < 11
    public int getViewTop(RecyclerView parent, View view) {
        if (Build.VERSION.SDK_INT < 11) {
            Rect rect = new Rect();
            parent.getChildVisibleRect(view, rect, null);
            return rect.top;
        } else {
            // getY is the top plus translationY, so animated items carry their header along.
            return (int) ViewCompat.getY(view);
        }
    }

    protected int getHeaderTranslationY(RecyclerView parent, View firstView, View header, int headerPosition, int i) {
        int headerHeight = header.getHeight();
        return getViewTop(parent, firstView) - headerHeight;
    }

    public boolean isLinearLayout(RecyclerView parent) {
        // Grids extend LinearLayoutManager, so a reversed grid also counts; managers without
        // reverse layout return false.
        return parent.getLayoutManager() instanceof LinearLayoutManager && ((LinearLayoutManager) parent.getLayoutManager()).getReverseLayout();
    }

    public int getChildIndex(RecyclerView parent, int childPosition) {
        // Example: with 5 children in reverse layout, layout position 0 reads child index 4.
        return isLinearLayout(parent) ? parent.getChildCount() - 1 - childPosition : childPosition;
    }
}
