// Stand-in for com.takusemba.multisnaprecyclerview.MultiSnapHelper (the multisnaprecyclerview
// library is not served): a LinearSnapHelper that lines the nearest item up with the gravity's edge
// and moves snapCount items per fling, scrolling at millisecondsPerInch.
package com.takusemba.multisnaprecyclerview;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MultiSnapHelper extends LinearSnapHelper {

    private final SnapGravity gravity;
    private final int snapCount;
    private final float millisecondsPerInch;
    private RecyclerView recyclerView;

    public MultiSnapHelper(SnapGravity gravity, int snapCount, float millisecondsPerInch) {
        this.gravity = gravity;
        this.snapCount = Math.max(1, snapCount);
        this.millisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    private OrientationHelper helper(RecyclerView.LayoutManager lm) {
        return lm.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(lm)
                : OrientationHelper.createVerticalHelper(lm);
    }

    /** Distance from the child's snapping edge to the matching edge of the list. */
    private int distance(RecyclerView.LayoutManager lm, View child) {
        OrientationHelper h = helper(lm);
        switch (gravity) {
            case START:
                return h.getDecoratedStart(child) - h.getStartAfterPadding();
            case END:
                return h.getDecoratedEnd(child) - h.getEndAfterPadding();
            default:
                return h.getDecoratedStart(child) + h.getDecoratedMeasurement(child) / 2
                        - (h.getStartAfterPadding() + h.getTotalSpace() / 2);
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager lm, View targetView) {
        int d = distance(lm, targetView);
        return lm.canScrollHorizontally() ? new int[]{d, 0} : new int[]{0, d};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager lm) {
        View closest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            int d = Math.abs(distance(lm, child));
            if (d < best) {
                best = d;
                closest = child;
            }
        }
        return closest;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager lm, int velocityX, int velocityY) {
        View current = findSnapView(lm);
        if (current == null) return RecyclerView.NO_POSITION;
        int velocity = lm.canScrollHorizontally() ? velocityX : velocityY;
        int target = lm.getPosition(current) + (velocity > 0 ? snapCount : -snapCount);
        return Math.max(0, Math.min(lm.getItemCount() - 1, target));
    }

    @Override
    protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager lm) {
        if (recyclerView == null) return null;
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] d = calculateDistanceToFinalSnap(lm, targetView);
                int time = calculateTimeForDeceleration(Math.max(Math.abs(d[0]), Math.abs(d[1])));
                if (time > 0) action.update(d[0], d[1], time, mDecelerateInterpolator);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
    }
}
