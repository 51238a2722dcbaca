package com.welvivia.aroundme.Views.CustomMakers;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipes list rows away sideways. A horizontal drag on a row is taken over only in a direction
 * the callback allows for that row; released past a third of the row width, the row slides out
 * and onItemsSwiped reports it, otherwise it slides back. animateRemove runs the same slide (or,
 * with forceVertical, a fold) from code and reports through onItemsDismissed.
 */
public class SelectionTouchListener implements RecyclerView.OnItemTouchListener {

    public interface SelectionCallback {

        void onItemsSwiped(RecyclerView recyclerView, int[] selection, boolean fromClearAll);

        boolean canSwipeLeft(int position);

        boolean canSwipeRight(int position);

        void onItemsDismissed(RecyclerView recyclerView, int[] selection, boolean fromClearAll);
    }

    private static final long SLIDE_DURATION = 200;

    private final RecyclerView recyclerView;
    private final SelectionCallback callback;
    private final int touchSlop;
    private float downX, downY;
    private View swipeView;
    private int swipePosition = RecyclerView.NO_POSITION;
    private boolean swiping, swipeRight;

    public SelectionTouchListener(RecyclerView recyclerView, SelectionCallback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                swipeView = rv.findChildViewUnder(downX, downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                if (!swiping && swipeView != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                    int position = rv.getChildAdapterPosition(swipeView);
                    if (position != RecyclerView.NO_POSITION
                            && (dx > 0 ? callback.canSwipeRight(position) : callback.canSwipeLeft(position))) {
                        swiping = true;
                        swipeRight = dx > 0;
                        swipePosition = position;
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
        return swiping;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!swiping || swipeView == null) return;
        // The row only follows the finger on the side the swipe started towards.
        float dx = swipeRight ? Math.max(0, e.getX() - downX) : Math.min(0, e.getX() - downX);
        int width = Math.max(1, swipeView.getWidth());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                swipeView.setTranslationX(dx);
                swipeView.setAlpha(1f - Math.abs(dx) / width);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final View view = swipeView;
                final int position = swipePosition;
                if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > width / 3f) {
                    view.animate().translationX(swipeRight ? width : -width).alpha(0f).setDuration(SLIDE_DURATION)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    finishRemoval(view, position, true, false);
                                }
                            }).start();
                } else {
                    view.animate().translationX(0f).alpha(1f).setDuration(SLIDE_DURATION).start();
                }
                swiping = false;
                swipeView = null;
                rv.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * After delay ms the row at position slides out to the right (toRight) or left, or folds up
     * when forceVertical, and onItemsDismissed gets it with fromClearAll set to forceVertical. A
     * row that is not on screen is reported at once after the delay.
     */
    public void animateRemove(boolean toRight, final int position, long delay, final boolean forceVertical) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onItemsDismissed(recyclerView, new int[]{position}, forceVertical);
                }
            }, delay);
            return;
        }
        final View view = holder.itemView;
        int width = view.getWidth();
        view.animate().setStartDelay(delay).setDuration(SLIDE_DURATION).alpha(0f)
                .translationX(forceVertical ? 0f : (toRight ? width : -width))
                .scaleY(forceVertical ? 0f : 1f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        finishRemoval(view, position, false, forceVertical);
                    }
                }).start();
    }

    /**
     * The row is put back in place but left transparent while the list removes it; its opacity
     * returns once the item animator is done, as the view may then show another row.
     */
    private void finishRemoval(final View view, int position, boolean swiped, boolean fromClearAll) {
        view.animate().setStartDelay(0);
        view.setTranslationX(0f);
        view.setScaleY(1f);
        if (swiped) {
            callback.onItemsSwiped(recyclerView, new int[]{position}, fromClearAll);
        } else {
            callback.onItemsDismissed(recyclerView, new int[]{position}, fromClearAll);
        }
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, (animator != null ? animator.getRemoveDuration() : 0) + 50);
    }
}
