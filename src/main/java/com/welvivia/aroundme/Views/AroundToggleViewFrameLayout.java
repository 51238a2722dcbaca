/*
 * Frame layout with two jobs: it shows one child at a time, and it drives a press-and-tap gesture
 * on the record button found by setupTouchListener. Child switching happens either with slide
 * animations or at once. A press starts recording once ToggleListener.canStart agrees, scaling the
 * layout up and showing a lock icon. Recording continues after that first release and ends through
 * onRelease on a later tap. Dragging more than 200 pixels cancels through onCancel and
 * stopRecording, while smaller leftward drags move the layout with the finger. isRecording, isTap
 * and the start coordinates are shared by the touch cases and persist across gestures.
 */
package com.welvivia.aroundme.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.ViewAnimations;

import androidx.core.view.ViewCompat;

public class AroundToggleViewFrameLayout extends FrameLayout {
    ToggleListener listener;

    public AroundToggleViewFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Local x of the press that started recording; a later press made while recording does not
     * update it.
     */
    int touchStartX;
    /**
     * Cleared when recording starts and by drags of more than 20 pixels, and reset to true after
     * every up or cancel; an up ends recording only while it is true.
     */
    boolean isTap = true;
    ImageButton recordButton;
    boolean isRecording;
    /**
     * Updated on every press, unlike touchStartX.
     */
    float touchStartRawX;

    private View currentView;
    /**
     * Field initializers run after the super constructor, so getContext is already available here.
     */
    private final Animation slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toggle_animation_out);
    private final Animation slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toggle_animation_in);

    /**
     * A quarter of the width, negative in left-to-right layouts; a width of 400 gives -100 in LTR
     * and 100 in RTL.
     */
    private int getWidthAdjustment() {
        int quarter = getWidth() / 4;
        boolean isLtr = ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_LTR;
        return isLtr ? -quarter : quarter;
    }


    /**
     * Makes the layout visible and scales it about its center from half size to 1.5 times over 200
     * ms with an overshoot; fill-after keeps the enlarged scale once the animation ends.
     */
    void playPressAnimation(float v) {
        setVisibility(VISIBLE);
        boolean isLtr = ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_LTR;
        AnimationSet pressAnimation = new AnimationSet(true);

        Animation mScale = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pressAnimation.addAnimation(mScale);
        pressAnimation.setFillBefore(true);
        pressAnimation.setFillAfter(true);
        pressAnimation.setDuration(200);
        pressAnimation.setInterpolator(new OvershootInterpolator());
        startAnimation(pressAnimation);
        pressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The first child added becomes current and visible; every later child starts hidden, so
        // only one shows until a switch.
        if (getChildCount() == 1) {
            currentView = child;
            child.setVisibility(VISIBLE);
        } else {
            child.setVisibility(GONE);
        }
    }

    public AroundToggleViewFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        slideOutAnimation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        slideInAnimation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
    }

    /**
     * Does nothing when the view is already current; passing null only hides the current view and
     * leaves none current.
     */
    public void switchViewAnimated(View newView) {
        if (newView == currentView) {
            return;
        }
        if (currentView != null) {
            ViewAnimations.startAnimationWithVisibility(currentView, slideOutAnimation, GONE, null);
        }
        if (newView != null) {
            ViewAnimations.showWithAnimation(newView, slideInAnimation);
        }
        currentView = newView;
    }

    /**
     * Same switch as switchViewAnimated but with immediate visibility changes.
     */
    public void switchView(View newView) {
        if (newView == currentView) {
            return;
        }
        if (currentView != null) {
            currentView.setVisibility(GONE);
        }
        if (newView != null) {
            newView.setVisibility(VISIBLE);
        }
        currentView = newView;
    }

    void animateZoom() {
        ViewAnimations.scale(this, 1.5f, 1.0f, 0, true, null);
    }

    void resetTranslation() {
        // Animates from the current offset back to 0 over 100 ms and sets 0 again at the end.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, getTranslationX(), 0f);
        objectAnimator.setDuration(100);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setTranslationX(0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * Uses recordButton, so setupTouchListener must have run first.
     */
    void stopRecording() {
        resetTranslation();
        animateZoom();
        recordButton.setImageResource(R.drawable.ic_mic_white);
        isRecording = false;
    }

    public void setupTouchListener() {
        // Call after the button is in this layout's hierarchy; until then recordButton stays null.
        recordButton = findViewById(R.id.recordMsgButton);
        recordButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // start record audio
                        if (listener != null) {
                            listener.onPress();
                        }
                        touchStartRawX = event.getRawX();
                        if (!isRecording) {
                            isRecording = true;
                            isTap = false;
                            touchStartX = (int) event.getX();
                            // When the listener refuses, returning false means the button gets no
                            // further events for this gesture and no animation or icon change
                            // happens.
                            if (listener != null && !listener.canStart(touchStartX)) {
                                isRecording = false;
                                return false;
                            }
                            playPressAnimation(event.getX());
                            recordButton.setImageResource(R.drawable.ic_send_lock);
                        }
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        // stop recording
                        if (isRecording && isTap) {
                            isRecording = false;
                            if (listener != null) {
                                listener.onRelease(touchStartX);
                            }
                            animateZoom();
                            recordButton.setImageResource(R.drawable.ic_mic_white);
                        }
                        resetTranslation();
                        isTap = true;
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        if (isRecording) {
                            int xPos = (int) event.getX();
                            // Distance is measured from the starting press: a start at local x 300
                            // moved to 80 gives 220 and cancels, and a raw move of more than 200
                            // pixels in either direction also cancels.
                            int distance = touchStartX - xPos;
                            float outXDistance = event.getRawX() - touchStartRawX;
                            if (distance > 200 || Math.abs(outXDistance) > 200f) {
                                isRecording = false;
                                if (listener != null) {
                                    listener.onCancel(false);
                                }
                                stopRecording();
                            } else {
                                if (listener != null) {
                                    listener.onMove(touchStartX, event.getRawX());
                                    listener.onDragUpdate();
                                }
                                // The layout follows the finger only leftward; for example a raw
                                // move from 500 to 420 shifts it by -80 and counts as a drag, not
                                // a tap.
                                if (outXDistance <= 0) setTranslationX(outXDistance);
                                if (Math.abs(outXDistance) > 20f) {
                                    isTap = false;
                                }
                            }

                        }
                        return true;

                }
                return true;
            }
        });
    }

    public void setListner(ToggleListener listener) {
        this.listener = listener;
    }

    public interface ToggleListener {
        default void onDragUpdate() { }

        /**
         * Receives the local x of the press; returning false leaves recording off.
         */
        boolean canStart(float x);

        default void onPress() { }

        /**
         * Receives the local x of the press that started the recording.
         */
        void onRelease(float x);

        /**
         * Called on each move that stays within the cancel limits, with the starting local x and
         * the current raw x.
         */
        void onMove(float x, float rawX);

        /**
         * The touch code here always passes false.
         */
        void onCancel(boolean isDiffPointer);
    }

}
