// Stand-in for ChipsLayoutManager: items flow left to right in rows that wrap, each row laid out
// by the row strategy (start, or centred) and each item placed in its row by its gravity.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    public static final int STRATEGY_DEFAULT = 1;
    public static final int STRATEGY_CENTER = 5;

    private int childGravity = Gravity.CENTER_VERTICAL;
    private IChildGravityResolver gravityResolver;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;
    private int orientation = HORIZONTAL;
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean strategyOnLastRow;
    private int scrollY;
    private int contentHeight;

    private ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new ChipsLayoutManager().new StrategyBuilder();
    }

    public class Builder {
        public Builder setChildGravity(int gravity) {
            childGravity = gravity;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            gravityResolver = resolver;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            scrollingEnabled = enabled;
            return this;
        }

        public Builder setMaxViewsInRow(int max) {
            maxViewsInRow = Math.max(1, max);
            return this;
        }

        /** Only rows (HORIZONTAL) are laid out; VERTICAL is kept but laid out as rows too. */
        public Builder setOrientation(int newOrientation) {
            orientation = newOrientation;
            return this;
        }

        public StrategyBuilder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return (StrategyBuilder) this;
        }

        public ChipsLayoutManager build() {
            return ChipsLayoutManager.this;
        }
    }

    public class StrategyBuilder extends Builder {
        /** Whether the last row follows the row strategy too, rather than starting at the left. */
        public Builder withLastRow(boolean withLastRow) {
            strategyOnLastRow = withLastRow;
            return this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        int y = getPaddingTop() - scrollY;
        List<View> row = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        int rowWidth = 0, rowHeight = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child), h = getDecoratedMeasuredHeight(child);
            if (!row.isEmpty() && (rowWidth + w > right - left || row.size() >= maxViewsInRow)) {
                layoutRow(row, positions, left, right, y, rowWidth, rowHeight, false);
                y += rowHeight;
                row.clear();
                positions.clear();
                rowWidth = rowHeight = 0;
            }
            row.add(child);
            positions.add(i);
            rowWidth += w;
            rowHeight = Math.max(rowHeight, h);
        }
        if (!row.isEmpty()) {
            layoutRow(row, positions, left, right, y, rowWidth, rowHeight, true);
            y += rowHeight;
        }
        contentHeight = y + scrollY - getPaddingTop();
    }

    private void layoutRow(List<View> row, List<Integer> positions, int left, int right, int top, int rowWidth, int rowHeight, boolean lastRow) {
        boolean centred = rowStrategy == STRATEGY_CENTER && (!lastRow || strategyOnLastRow);
        int x = centred ? left + Math.max(0, (right - left - rowWidth) / 2) : left;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            int w = getDecoratedMeasuredWidth(child), h = getDecoratedMeasuredHeight(child);
            int gravity = gravityResolver != null ? gravityResolver.getItemGravity(positions.get(i)) : childGravity;
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int y = vertical == Gravity.TOP ? top : vertical == Gravity.BOTTOM ? top + rowHeight - h : top + (rowHeight - h) / 2;
            layoutDecoratedWithMargins(child, x, y, x + w, y + h);
            x += w;
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int visible = getHeight() - getPaddingTop() - getPaddingBottom();
        int target = Math.max(0, Math.min(Math.max(0, contentHeight - visible), scrollY + dy));
        int consumed = target - scrollY;
        if (consumed != 0) {
            scrollY = target;
            offsetChildrenVertical(-consumed);
        }
        return consumed;
    }
}
