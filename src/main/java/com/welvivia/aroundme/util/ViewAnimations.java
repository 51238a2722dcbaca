/*
 * Helpers that run view animations and set a view's visibility around them. Most use the view
 * Animation API, which changes only how the view is drawn, not its layout bounds or touch area.
 * pulseRepeat and shakeHorizontal use property animators instead. Some helpers set visibility
 * before starting, and others set the final visibility in an end listener. pulseRepeat starts a
 * fresh pulse after each one ends for as long as its condition allows.
 */
package com.welvivia.aroundme.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.welvivia.aroundme.R;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class ViewAnimations {

    /** Generic animate and set view visibility method */
    public static void animateAndSetVisibility(final View view, Context context, int animRes, Integer duration, Integer startTime,
                                                final int visibility) {
        // The view is made visible first so the animation can be seen, even when the target is
        // GONE. The requested visibility is applied only when the animation ends.
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        view.clearAnimation();
        animation.reset();
        // A null start time or duration keeps the value from the animation resource.
        if (startTime != null)
            animation.setStartTime(startTime);
        if (duration != null)
            animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(animation);
    }

                            /* Static Animations */

    public static void popIn(final View view, int startOffset, float pivotY) {
        AnimationSet set = new AnimationSet(true);
        // Scales from nothing to full size around the horizontal centre. pivotY is a fraction of
        // the view's height, so 0 grows from the top edge and 1 from the bottom edge.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, pivotY);

        view.setVisibility(View.VISIBLE);
        set.addAnimation(scale);
        // An overshoot tension of 1 lets the view grow slightly past full size before it settles.
        set.setInterpolator(new OvershootInterpolator(1));
        set.setDuration(300);
        set.setStartOffset(startOffset);

        set.setAnimationListener(new Animation.AnimationListener() {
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
        view.startAnimation(set);
    }

    public static void popInWithFlag(final View view, int startOffset, boolean fromTop) {
        // fromTop true maps to pivot 0, the top edge. false maps to 1, the bottom edge.
        popIn(view, startOffset, fromTop ? 0 : 1);
    }

    public static void popOut(final View view, int startOffset, float pivotY) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, pivotY);

        view.setVisibility(View.GONE);
        set.addAnimation(scale);
        set.setInterpolator(new OvershootInterpolator(1));
        set.setDuration(300);
        set.setStartOffset(startOffset);
        view.startAnimation(set);
    }

    public static void showWithAnimation(View v, Animation animation) {
        // Returns without animating when the view is already visible, so repeated calls don't
        // restart the entrance.
        if (v.getVisibility() == View.VISIBLE)
            return;

        v.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        v.setVisibility(View.VISIBLE);
        v.startAnimation(animation);
    }

    public static void startAnimationWithVisibility(View v, Animation animation, int visibility,
                                                    Animation.AnimationListener animationListener) {
        // Setting the final visibility first still shows the animation, because a parent keeps
        // drawing a child while it has a running animation. For example, fadeOut marks the view
        // INVISIBLE, yet the fade is still seen until it ends.
        v.setVisibility(visibility);
        v.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        // A null listener leaves in place any listener already attached to a reused Animation
        // object.
        if (animationListener != null)
            animation.setAnimationListener(animationListener);
        v.startAnimation(animation);
    }

    /** Repeats view scale pulse action for given condition */
    public static void pulseRepeat(final View view, long startDelay, final float scaleFactor, final RepeatCondition condition) {
        // Each axis goes 1 → scaleFactor → 1 over 600 ms. For example, 0.9 shrinks the view to 90%
        // and back.
        final ObjectAnimator scaleDown1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 1, scaleFactor, 1);
        final ObjectAnimator scaleDown2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, scaleFactor, 1);
        scaleDown1.setDuration(600);
        scaleDown2.setDuration(600);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDown1, scaleDown2);
        scaleDown.setStartDelay(startDelay);

        scaleDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The first pulse waits startDelay, and every later pulse waits 2000 ms. A null
                // condition repeats forever. Otherwise the chain stops at the first end where
                // shouldRepeat returns false.
                if (condition == null || condition.shouldRepeat())
                    ViewAnimations.pulseRepeat(view, 2000, scaleFactor, condition);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleDown.start();
    }

    public static void fadeIn(View v) {
        fadeInWithListener(v, 150, null);
    }

    public static void fadeInWithListener(View v, int duration, Animation.AnimationListener listener) {
        // Duration is in milliseconds. fadeIn and fadeOut pass 150.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new FastOutSlowInInterpolator());
        fadeIn.setDuration(duration);
        startAnimationWithVisibility(v, fadeIn, View.VISIBLE, listener);
    }

    public static void fadeOut(View v) {
        fadeOutWithListener(v, 150, null);
    }

    public static void fadeOutWithListener(View v, int duration, Animation.AnimationListener listener) {
        v.clearAnimation();
        Animation fadeIn = new AlphaAnimation(1, 0);
        fadeIn.setInterpolator(new FastOutSlowInInterpolator());
        fadeIn.setDuration(duration);
        startAnimationWithVisibility(v, fadeIn, View.INVISIBLE, listener);
    }

    public static ObjectAnimator shakeHorizontal(View view) {
        // Offsets are in pixels and shrink in amplitude over 12 keyframes in 200 ms. The animator
        // is returned unstarted, so the caller must call start().
        ObjectAnimator animator =
                ObjectAnimator.ofFloat(view, "translationX", 0, 55, -50, 45, -40, 30, -25, 15, -15, 6, -6, 0);
        animator.setDuration(200);
        return animator;
    }

    public static void toggleIn(View v, Context context) {
        // Only toggleIn skips views that are already visible. toggleOut always plays and ends with
        // the view GONE.
        if (v.getVisibility() == View.VISIBLE)
            return;

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.toggle_animation_in);
        animation.setInterpolator(new FastOutSlowInInterpolator());

        v.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        v.setVisibility(View.VISIBLE);
        v.startAnimation(animation);
    }

    public static void toggleOut(final View v, Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.toggle_animation_out);
        animation.setInterpolator(new FastOutSlowInInterpolator());

        v.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view becomes GONE only after the exit animation has played in full.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }

    public static void rotate(Context context, View v, float from, float to, final int duration) {
        // Rotates about the view's centre. fillAfter keeps the final angle drawn after the
        // animation ends.
        Animation rotate = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setStartOffset(0);
        rotate.setFillAfter(true);
        rotate.setInterpolator(context, android.R.anim.decelerate_interpolator);
        rotate.setAnimationListener(new Animation.AnimationListener() {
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
        v.startAnimation(rotate);
    }

    public static void scale(final View v, float from, float to, int delay, boolean useOvershoot, final Animation.AnimationListener animationListener) {
        v.setVisibility(View.VISIBLE);
        ViewCompat.getLayoutDirection(v);
        AnimationSet set = new AnimationSet(true);
        set.setStartOffset(delay);
        ScaleAnimation anim = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        set.addAnimation(anim);
        // fillBefore holds the from scale during the start delay, and fillAfter keeps the to scale
        // afterwards. For example, from 0 to 1 with a 100 ms delay keeps the view drawn at zero
        // size for 100 ms.
        set.setFillAfter(true);
        set.setFillBefore(true);
        // Without overshoot, the set falls back to the Animation default, an accelerate-decelerate
        // interpolator.
        if (useOvershoot)
            set.setInterpolator(new OvershootInterpolator());
        set.setDuration(200);
        // The wrapper forwards each callback unchanged to the caller's listener.
        if (animationListener != null) {
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationListener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationListener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    animationListener.onAnimationRepeat(animation);
                }
            });
        }
        v.startAnimation(set);
    }

    /**
     * pulseRepeat asks this at the end of each pulse whether to schedule another one.
     */
    public interface RepeatCondition {
        boolean shouldRepeat();
    }
}
