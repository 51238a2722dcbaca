// Stand-in for FanLayoutManager: cards side by side along the bottom, overlapping, scrolled
// sideways and leaning like a fan; one card can be selected, which straightens and raises it.
package com.cleveroad.fanlayoutmanager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FanLayoutManager extends RecyclerView.LayoutManager {
    private static final float STEP = 0.6f;
    private final FanLayoutManagerSettings settings;
    private int scrollX;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public FanLayoutManager(Context context, FanLayoutManagerSettings settings) {
        this.settings = settings;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams((int) settings.viewWidthPx, (int) settings.viewHeightPx);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    private int step() {
        return Math.max(1, Math.round(settings.viewWidthPx * STEP));
    }

    private int maxScroll() {
        return Math.max(0, (getItemCount() - 1) * step());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) {
            selectedPosition = RecyclerView.NO_POSITION;
            return;
        }
        if (selectedPosition >= getItemCount()) selectedPosition = RecyclerView.NO_POSITION;
        scrollX = Math.min(scrollX, maxScroll());
        int width = (int) settings.viewWidthPx, height = (int) settings.viewHeightPx;
        int centerLeft = (getWidth() - width) / 2;
        int top = Math.max(getPaddingTop(), getHeight() - getPaddingBottom() - height);
        for (int i = 0; i < getItemCount(); i++) {
            int left = centerLeft + i * step() - scrollX;
            if (left + width < -width || left > getWidth() + width) continue;
            View child = recycler.getViewForPosition(i);
            addView(child);
            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            layoutDecorated(child, left, top, left + width, top + height);
            float offset = (left - centerLeft) / (float) width;
            child.setPivotX(width / 2f);
            child.setPivotY(height);
            boolean selected = i == selectedPosition;
            child.setRotation(selected || !settings.fanRadius ? 0f : Math.max(-45f, Math.min(45f, offset * settings.angleItemBounce * 5)));
            child.setTranslationY(selected ? -height * 0.15f : 0f);
            child.setTranslationZ(selected ? 8f : -Math.abs(offset));
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(maxScroll(), scrollX + dx));
        int consumed = target - scrollX;
        scrollX = target;
        if (consumed != 0) {
            selectedPosition = RecyclerView.NO_POSITION;
            onLayoutChildren(recycler, state);
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        scrollX = Math.max(0, Math.min(maxScroll(), position * step()));
        requestLayout();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public boolean isItemSelected() {
        return selectedPosition != RecyclerView.NO_POSITION;
    }

    /** Deselects the card at position if it is the selected one; else brings it to the middle and selects it. */
    public void switchItem(RecyclerView recyclerView, int position) {
        if (position == selectedPosition) {
            selectedPosition = RecyclerView.NO_POSITION;
        } else if (position >= 0 && position < getItemCount()) {
            scrollX = Math.max(0, Math.min(maxScroll(), position * step()));
            selectedPosition = position;
        }
        requestLayout();
    }
}
