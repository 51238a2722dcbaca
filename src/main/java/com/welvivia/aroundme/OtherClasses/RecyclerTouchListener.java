/*
 * Turns raw touch events on a RecyclerView into item click and long-click callbacks.
 * onInterceptTouchEvent passes every event to a GestureDetector and calls onItemClick when the
 * detector reports a tap, and the detector's onLongPress calls onItemLongClick. In both cases the
 * item is the child view under the touch point. cancelTouch resets the detector mid-gesture.
 */
package com.welvivia.aroundme.OtherClasses;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickListener clickListener;
    public GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, RecyclerView recyclerView, final ItemClickListener clickListener) {

        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the ACTION_UP
                // of a tap, which onInterceptTouchEvent treats as a click. GestureDetector does
                // not report a tap up after a long press, so a long press does not also fire
                // onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press uses the coordinates of the press itself, so the item is the one
                // under the finger when the press began.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onItemLongClick(child, recyclerView.getChildLayoutPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {

        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Every event, ACTION_DOWN included, must reach the detector for it to track a gesture, so
        // this call runs before the click check.
        boolean isClick = gestureDetector.onTouchEvent(e);

        if (child != null && clickListener != null && isClick) {

            clickListener.onItemClick(child, recyclerView.getChildLayoutPosition(child));
        }

        // Returning false never claims the gesture, so RecyclerView still scrolls and its children
        // still receive the events.
        return false;
    }


    // Feeds a cancel event to the detector so a pending long press is dropped
    public void cancelTouch() {

        long now = SystemClock.uptimeMillis();

        // Coordinates and meta state are 0 because only the cancel action matters to the detector;
        // recycle then returns the event to the pool.
        MotionEvent cancelEvent = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);

        gestureDetector.onTouchEvent(cancelEvent);
        cancelEvent.recycle();

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


    public interface ItemClickListener {

        void onItemClick(View view, int pos);

        void onItemLongClick(View view, int pos);

    }
}
