package com.welvivia.aroundme.swipe;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.RecyclerTouchListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Classed called with the Touch events, using them
 * to handle Swipe Dismissal of ChatViews in UserFeed RecyclerView
 */

public class SwipeRevealListener implements RecyclerView.OnItemTouchListener
{
    // Cached ViewConfiguration and system Measurements
    private int touchSlop;
    private long animDuration;

    // Swipe distance in pixels after which an item is dismissed
    int maxSwipeDistance = 300;

    // Fixed properties
    private RecyclerView recyclerView;

    /**
     * Starts at 1 so the first event reads the real width; it is read again while the width is
     * under 2, e.g. 0 before layout.
     */
    private int viewWidth = 1;

    /**
     * pendingCount is raised just before dismissPending and lowered inside it before its check, so
     * it is back at 0 there and the list is flushed on every call; it never holds more than one
     * entry between flushes.
     */
    private List<ChildPosition> pendingEntries = new ArrayList<>();
    private int pendingCount = 0;
    private int lastSwipedPosition = -1;
    private float savedElevation;
    private View touchedView;
    private int downPosition;
    private float totalDeltaX;
    private boolean canSwipeLeft = false, canSwipeRight;
    RecyclerTouchListener revealListener;

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int slopOffset;
    private boolean dragging;

    private SwipeCallback swipeListener;

    public SwipeRevealListener(RecyclerView rv, SwipeCallback swipeListener)
    {
        ViewConfiguration vc = ViewConfiguration.get(rv.getContext());
        touchSlop = vc.getScaledTouchSlop();
        int minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        int maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = rv.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.recyclerView = rv;
        this.swipeListener = swipeListener;

        // Set max distance in pixels
        maxSwipeDistance = DimensionUtils.dpToPx(rv.getContext(), 130);

        // Add the Scroll listener and set the dragging var accordingly
        rv.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                setDragging((newState != RecyclerView.SCROLL_STATE_DRAGGING));
            }
        });
    }

    public void setRevealListener(RecyclerTouchListener revealListener)
    {
        this.revealListener = revealListener;
    }


    /**
     * Called when a child asks not to have its touch events intercepted; nothing to do here.
     *
     * @param disallowIntercept bool, true if not interested in Touch Events
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    // Receives the touch events of a gesture that has been intercepted
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent ev)
    {
        this.handleTouch(ev);
    }

    // Decides whether the touch event gets intercepted
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent ev)
    {
        return this.handleTouch(ev);
    }

    private boolean handleTouch(MotionEvent motionEvent)
    {
        if (viewWidth < 2)
            viewWidth = recyclerView.getWidth();


        switch (motionEvent.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {

                if (dragging) return false;
                // TODO: Ensure this is a finger, not stylus!
                Rect r = new Rect();
                int childCount = recyclerView.getChildCount();
                int[] location = new int[2];
                recyclerView.getLocationOnScreen(location);
                // Turns screen coordinates into the RecyclerView's own frame, which getHitRect
                // also uses, e.g. raw x 500 with the list at x 120 gives 380.
                int touchX = (int) motionEvent.getRawX() - location[0];
                int touchY = (int) motionEvent.getRawY() - location[1];
                View child;
                for (int i = 0; i < childCount; i++)
                {
                    // Detect if View being touched
                    // TODO: Also check if y exceeds children, and set touchedView to null
                    child = recyclerView.getChildAt(i);
                    child.getHitRect(r);
                    if (r.contains(touchX, touchY))
                    {
                        touchedView = child;
                        break;
                    }
                }

                if (touchedView != null)
                {
                    // The row that was just dismissed refuses a new gesture until
                    // lastSwipedPosition is reset after the flush.
                    if (lastSwipedPosition == recyclerView.getChildLayoutPosition(touchedView))
                    {
                        return false;
                    }

                    // Saved so the CANCEL branch can restore it when the swiped row is moved back.
                    savedElevation = ViewCompat.getAlpha(touchedView);
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = recyclerView.getChildLayoutPosition(touchedView);

                    canSwipeLeft = false;
                    // Reset on every DOWN: left is always off and right always on, so only
                    // rightward drags can become swipes.
                    canSwipeRight = true;

                    // A non-null tracker marks a gesture this listener follows; MOVE, UP and
                    // CANCEL all do nothing without it.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // DOWN is never intercepted, so children still receive it; interception begins
                // only once MOVE returns true.
                return false;
            } // end ActionDown

            case MotionEvent.ACTION_CANCEL:
            {

                if (velocityTracker == null)
                {
                    break;
                }

                if (touchedView != null && swiping)
                {
                    // Move the swiped view back and restore the saved value
                    View target = touchedView.findViewById(R.id.chatView);
                    ViewPropertyAnimatorCompat vp = ViewCompat.animate(target);
                    vp.translationX(0);
                    vp.alpha(savedElevation);
                    vp.setDuration(animDuration);
                    vp.setListener(null);
                }


                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                touchedView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;


                break;

            }
            case MotionEvent.ACTION_UP:
            {
                // ACTION_UP canceling or initiating animations
                if (velocityTracker == null)
                {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                // Kept for dismissPending, which reports the dismissal only when this is not
                // negative.
                totalDeltaX = deltaX;
                velocityTracker.addMovement(motionEvent);
                // 1000 gives velocities in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;

                int relativeVelocity = deltaX > 0 ? 1 : deltaX == 0 ? 0 : -1;

                // Check if the Distance swiped is greater than the max allowed Swipe Distance
                if (Math.abs(deltaX) > maxSwipeDistance && swiping)
                {
                    dismiss = true;
                }


                // Checking lastSwipedPosition keeps the same row from being dismissed twice before
                // the pending flush resets it.
                if (dismiss && downPosition != RecyclerView.NO_POSITION && downPosition != lastSwipedPosition)
                {
                    // dismiss
                    final View downView = touchedView;
                    final int downPositionCpy = downPosition;
                    ++pendingCount;
                    lastSwipedPosition = downPosition;
                    dismissPending(downView, downPositionCpy);
                } else
                {
                    // Not dismissed: move the view back into place
                    View target = touchedView.findViewById(R.id.chatView);
                    ViewPropertyAnimatorCompat vp = ViewCompat.animate(target);
                    vp.translationX(0);
                    vp.setDuration(animDuration);
                    vp.setListener(null);
                }

                // The CANCEL that dismissPending dispatches can reach this listener first, and the
                // CANCEL branch recycles and nulls the tracker, so it may already be null here.
                if (velocityTracker != null)
                    velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                touchedView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                if (velocityTracker == null || dragging)
                {
                    break;
                }

                // Calculate displacement and speed
                velocityTracker.addMovement(motionEvent);
                // Raw screen coordinates are used, so the deltas stay correct while the touched
                // row itself moves under the finger.
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;

                // Detect if this is a valid Horizontal swipe
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2)
                {
                    swiping = true;
                    // Subtracted from deltaX when the row is moved, so the value passed starts
                    // near zero at the moment swiping begins, e.g. touchSlop 24 and deltaX 30
                    // gives 6.
                    slopOffset = (deltaX > 0 ? touchSlop : -touchSlop);
                }

                // Prevent swiping in direction not allowed
                if (deltaX < 0 && !canSwipeLeft)
                    swiping = false;

                if (deltaX > 0 && !canSwipeRight)
                    swiping = false;



                // Past a tenth of maxSwipeDistance, e.g. 26 px of 260, cancelTouch is called on
                // every further MOVE; setRevealListener must have been called before such a move
                // arrives.
                if (deltaX > (maxSwipeDistance / 10.0F))
                    revealListener.cancelTouch();

                // Swiped past the maximum distance: end the gesture
                if (deltaX > maxSwipeDistance)
                {
                    // A synthetic ACTION_UP ends the gesture through the UP branch while the
                    // finger is still down; that branch reads getRawX, which for an event made
                    // this way equals the x given here.
                    final long now = SystemClock.uptimeMillis();
                    final MotionEvent release = MotionEvent.obtain(now, now,
                            MotionEvent.ACTION_UP, motionEvent.getRawX(), motionEvent.getRawY(), 2);
                    recyclerView.dispatchTouchEvent(release);
                    release.recycle();
                }

                // Begin Swiping action
                if (swiping)
                {
                    ViewCompat.setTranslationX(touchedView.findViewById(R.id.chatView), deltaX - slopOffset);
                    // Returning true makes the RecyclerView intercept, so the rest of the gesture
                    // arrives through onTouchEvent() instead of the children.
                    return true;
                }
            }
        }
        return false;
    }

    public void setDragging(boolean dragging)
    {
        // Inverts the argument again, so the field is true only while the scroll state is
        // SCROLL_STATE_DRAGGING; during that time DOWN returns false and MOVE is ignored, so a
        // vertical list drag never starts a swipe.
        this.dragging = !dragging;
    }

    /**
     * Queues the dismissed row, and once no dismissals are pending, reports all queued positions
     * in descending order, dispatches an ACTION_CANCEL through the RecyclerView to reset gesture
     * state, then clears the queue.
     */
    private void dismissPending(final View dismissView, final int dismissPosition)
    {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = lp.height;
        final int dismissViewHeight = dismissView.getHeight();

        pendingEntries.add(new ChildPosition(dismissPosition, dismissView));

        --pendingCount;

        if (pendingCount == 0)
        {
            // No active animations, process all pending dismissals.
            // Sort by descending position
            Collections.sort(pendingEntries);

            int[] dismissPositions = new int[pendingEntries.size()];
            for (int i = pendingEntries.size() - 1; i >= 0; i--)
            {
                dismissPositions[i] = pendingEntries.get(i).position;
            }


            // The negation lets zero and positive totals through; a leftward total skips the
            // callback.
            if (!(totalDeltaX < 0)) swipeListener.onItemsDismissed(recyclerView, dismissPositions, false);

            // Reset Down Position for future gestures
            downPosition = RecyclerView.NO_POSITION;

            // Send the cancel
            final long now = SystemClock.uptimeMillis();
            final MotionEvent cancel = MotionEvent.obtain(now, now,
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            recyclerView.dispatchTouchEvent(cancel);
            cancel.recycle();

            pendingEntries.clear();
            // Lets the dismissed position be swiped again in later gestures.
            lastSwipedPosition = RecyclerView.NO_POSITION;
        }
    }

    /**
     * A ChildPosition is a simple wrapper class for the child View instance and it's position in
     * an AdapterView with which it is associated.
     */
    class ChildPosition implements Comparable<ChildPosition>
    {
        public int position;

        /**
         * Only the position is kept; the child view is not stored.
         */
        public ChildPosition(int position, View child)
        {
            this.position = position;
        }

        @Override
        public int compareTo(ChildPosition other)
        {
            // Sort by descending position
            return other.position - position;
        }
    }

    public interface SwipeCallback
    {
        /**
         * Called when items have been swiped away.
         * <p>
         * The positions are sorted in descending order.
         */
        void onItemsDismissed(RecyclerView recyclerView, int[] reverseSortedPositions, boolean dismissedRight);
    }
}
