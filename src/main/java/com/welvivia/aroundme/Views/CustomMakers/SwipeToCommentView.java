/*
 * Lets the user drag a label child upward inside this layout to trigger an action, with the layout
 * acting as its own touch listener. A down event records the start y; move events shift swipeText
 * up with the finger through zero-length translations, and an upward drag of more than 350px
 * notifies jobListener with an empty string and springs the label back. Up or cancel springs it
 * back without notifying. onFinishInflate must run first, since it looks up swipeText and
 * registers the listener; setAsSelfUser locks the swipe and shows a view count instead.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.R;

public class SwipeToCommentView extends LinearLayout implements View.OnTouchListener{

    /**
     * While true, onTouch returns false at once, so no drag is tracked and the events are not
     * consumed.
     */
    public boolean locked = false;

    /**
     * Set on down and cleared once the swipe fires or the finger lifts, so each gesture triggers
     * at most once.
     */
    boolean swiping;

    private float touchStartY;

    TextView swipeText;

    StringListener jobListener = null;

    public SwipeToCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only upward drags count, as negatives: start 500, current 300 gives -200, and downward
     * drags give 0, whatever the layout direction.
     */
    private float getDragDistance(View view, float currentY) {
        return -Math.max(0, touchStartY - currentY);
    }

    /**
     * Resting offset is a quarter of the view height, upward, whatever the layout direction: a
     * 120px view gives -30.
     */
    private int getSlideOffset(View view) {
        return -(view.getHeight() / 4);
    }

    public void setTouchStartY(float touchStartY) {
        this.touchStartY = touchStartY;
    }

    public void animateRelease(float currentY) {
        // Get amount dragged
        float distance = getDragDistance(swipeText, currentY) / 1.4f;
        float slideOffset = getSlideOffset(swipeText);
        AnimationSet set = new AnimationSet(false);
        // Grows the label from half to full size around its centre, overshooting slightly, while
        // it slides.
        Animation scale = new ScaleAnimation(0.5f, 1.0f,
                0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f
        );
        // Slides from the damped drag position back to the resting offset, so a start of -180 ends
        // at -30.
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0 ,
                Animation.ABSOLUTE,  distance + slideOffset,
                Animation.ABSOLUTE, slideOffset);
        scale.setInterpolator(new AnticipateOvershootInterpolator(1.5f));
        translate.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(scale);
        set.addAnimation(translate);
        set.setDuration(300);
        set.setFillBefore(true);
        // The end state is not kept, so after 300ms the label is drawn at its laid-out position
        // without the quarter-height offset.
        set.setFillAfter(false);
        set.setInterpolator(new AnticipateOvershootInterpolator(1.5f));
        // Clears the held translation from dragView before the release animation takes over.
        swipeText.clearAnimation();
        swipeText.startAnimation(set);
    }

    public void dragView(View view, float currentY) {
        // Get total dragged distance for view
        float distance = getDragDistance(view, currentY) / 1.0f;
        // The standard location for the view
        float slideOffset = getSlideOffset(view);
        // Where we need to move it to
        float offsetDistance = distance + slideOffset;

        // Start and end are the same, so this places the label at once instead of moving it: a
        // 100px upward drag on a 120px label puts it at -130.
        Animation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0 ,
                Animation.ABSOLUTE,  offsetDistance,
                Animation.ABSOLUTE, offsetDistance);
        // Zero duration with fill-after holds the label at the new spot until the next move event
        // replaces the animation.
        mAnimation.setDuration(0);
        mAnimation.setFillAfter(true);
        mAnimation.setFillBefore(true);
        view.startAnimation(mAnimation);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // swipeText is read by every drag, release and setAsSelfUser call, so the layout must
        // contain a view with this id.
        swipeText = findViewById(R.id.swipeText);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (locked) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                swiping = true;
                setTouchStartY(event.getY());
                // Consuming the down event is what makes the following move and up events arrive
                // here.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (swiping) {
                    // Measured from the down event's y, so only the finger's net upward travel
                    // counts.
                    float distance = getDragDistance(swipeText, event.getY());
                    // getDragDistance yields negative values for upward drags, which can pass
                    // this threshold.
                    if (distance < -350) {
                        if (jobListener != null) {
                            jobListener.onStringSelected("");
                        }
                        // Clearing the flag makes later move events and the final up event skip
                        // both the trigger and a second release.
                        swiping = false;
                        animateRelease(event.getY());
                        return true;
                    }
                    // Below the threshold the label just follows the finger.
                    dragView(swipeText, event.getY());
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Only a gesture still in progress springs back; one that already fired was
                // released at the trigger.
                if (swiping) {
                    swiping = false;
                    animateRelease(event.getY());
                }
            }
        }
        return true;
    }

    public void setAsSelfUser(int viewCount) {
        locked = true;
        // A count of -1 hides both the layout and its label; the lock set above stays on either
        // way.
        if (viewCount == -1) {
            setVisibility(GONE); swipeText.setVisibility(GONE);
            return;
        }
        // Any other count is shown as text with an open-eye icon at the left.
        swipeText.setText(viewCount+"");
        swipeText.setCompoundDrawablesWithIntrinsicBounds(
                getContext().getResources().getDrawable(R.drawable.ic_eye_open_fg),
                null,null,null);
    }

    public void setJobListener(StringListener jobListener) {
        this.jobListener = jobListener;
    }
}
