/*
 * Wraps a decorator TextView with show and hide animations and a cancellable delayed hide:
 * hideAfterDelay schedules the hide, and calling show within the delay cancels it.
 */
package com.welvivia.aroundme.OtherClasses.holders;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.ViewAnimations;

public class AnimatedDecoratorHolder extends DecoratorViewHolder {

    private final Animation hideAnimation, showAnimation;
    private boolean pendingHide = false;
    private Runnable hideTask;

    public AnimatedDecoratorHolder(Context context, TextView decorText){
        super(decorText);
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.toggle_animation_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.toggle_animation_out);
        // Both durations are forced to 100 ms, overriding whatever the animation resources set.
        showAnimation.setDuration(100);
        hideAnimation.setDuration(100);
    }

    public void hideAfterDelay(int latency){
        pendingHide = true;
        // Only the latest scheduled hide survives, because earlier ones are removed before the new
        // one is posted.
        decoratorText.removeCallbacks(hideTask);
        hideTask = new Runnable() {
            @Override
            public void run()
            {
                if(pendingHide){
                    pendingHide = false;
                    // The hide animation is skipped when the view is already GONE.
                    if(decoratorText.getVisibility() != View.GONE) {
                        ViewAnimations.startAnimationWithVisibility(decoratorText, hideAnimation, View.GONE, null);
                    }
                }
            }
        };
        decoratorText.postDelayed(hideTask, latency);
    }

    public void show(){
        // A pending hide means the text is still visible, so the hide is cancelled without
        // replaying the show animation.
        if(pendingHide){
            pendingHide = false;
            decoratorText.removeCallbacks(hideTask);
        }
        else ViewAnimations.showWithAnimation(decoratorText, showAnimation);
    }
}
