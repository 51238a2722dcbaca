package com.welvivia.aroundme.OtherClasses.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import e.h.k.x;

public class StickyHeaderDecoration extends RecyclerView.n {
    Context context;

    public StickyHeaderDecoration(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void e(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {
        super.e(outRect, view, parent, state);
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        int headerHeight = 0;
        if (childAdapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(childAdapterPosition, parent)) {
            headerHeight = createHeaderHolder(parent, context, childAdapterPosition, true).itemView.getHeight();
        }
        outRect.set(0, headerHeight, 0, 0);
    }

    @Override
    public void i(Canvas c, RecyclerView parent, RecyclerView.a0 state) {
        int childCount = parent.getChildCount();
        for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
            final View view = parent.getChildAt(getChildIndex(parent, layoutPos));
            final int adapterPosition = parent.getChildAdapterPosition(view);
            if (adapterPosition != RecyclerView.NO_POSITION && isHeaderPosition(adapterPosition, parent)) {
                final View headerView = createHeaderHolder(parent, context, adapterPosition, false).itemView;
                c.save();
                final int left = view.getLeft();
                final int top = getHeaderTranslationY(parent, view, headerView, adapterPosition, layoutPos);
                c.translate(left, top);
                headerView.draw(c);
                c.restore();
            }
        }
    }

    // implemented by subclasses
    public boolean isHeaderPosition(int itemPosition, RecyclerView parent) {
        throw null;
    }

    // implemented by subclasses
    RecyclerView.d0 createHeaderHolder(RecyclerView parent, Context context, int headerPosition, boolean isSctich) {
        throw null;
    }

    // for Android API < 11
    public int getViewTop(RecyclerView parent, View view) {
        if (Build.VERSION.SDK_INT < 11) {
            Rect rect = new Rect();
            parent.getChildVisibleRect(view, rect, null);
            return rect.top;
        } else {
            return (int) x.L(view);
        }
    }

    protected int getHeaderTranslationY(RecyclerView parent, View firstView, View header, int headerPosition, int i) {
        int headerHeight = header.getHeight();
        return getViewTop(parent, firstView) - headerHeight;
    }

    public boolean isLinearLayout(RecyclerView parent) {
        return parent.getLayoutManager() instanceof LinearLayoutManager && ((LinearLayoutManager) parent.getLayoutManager()).D2();
    }

    public int getChildIndex(RecyclerView parent, int childPosition) {
        return isLinearLayout(parent) ? parent.getChildCount() - 1 - childPosition : childPosition;
    }
}
