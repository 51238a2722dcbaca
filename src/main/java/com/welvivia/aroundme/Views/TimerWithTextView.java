/*
 * Icon with a countdown label that updates once a second on a main-thread Handler shared by all
 * instances. setTime stores the end time and schedules run. run redraws the remaining time and
 * posts itself again one second later until the end time passes. At that point it marks the timer
 * finished and calls the listener's onRemove. Detaching cancels the pending post. Attaching again
 * restarts the chain while the timer is unfinished and has a non-zero end.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.OtherClasses.callbacks.LongStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.util.MessageFormatter;

public class TimerWithTextView extends LinearLayout implements Runnable{
    TextView expirationText;
    boolean finished = false;
    ImageView icon;
    Drawable drawable;
    long endTime;
    /**
     * The handler is static and shared. removeCallbacks(this) still only removes this view's own
     * runnable.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    LongStringListener timerListener = null;


    public TimerWithTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTime(Long startTime, Long endTime) {
        // A null end becomes 0, which is already past, so the first run finishes at once and calls
        // onRemove with 0.
        this.endTime = endTime == null ? 0L : endTime;
        this.expirationText.setText(MessageFormatter.formatDurationFromNow(endTime));
        finished = false;
        // Posts a run right away. Earlier posts are removed first, so only one one-second chain
        // runs at a time.
        schedule();
    }

    /**
     * A delay of 0 runs on the main looper's next pass. The lock is the same one stop and run use.
     */
    public void schedule() {
        synchronized (this) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 0);
        }
    }

    public void onInflated() {

    }

    /**
     * Pending posts are not removed here. The next run sees finished and returns without posting
     * again. setTime clears the flag.
     */
    public void stop() {
        synchronized (this) {
            finished = true;
        }
    }

    public ImageView getImageView() {
        return icon;
    }

    public TextView getTextView() {
        return expirationText;
    }

    /**
     * Reads attrsGroupN: index 0 is the icon, 2 hides the text, 4 is the text colour, 3 is bold
     * (default true, only false changes the typeface), 5 is the text size in pixels (0 keeps the
     * current size), and 1 is a colour resource. For index 1, 255 is the default passed, so any
     * other id tints the icon with SRC_IN.
     */
    public TimerWithTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.timer_withtext_view, this);

        icon = (ImageView) findViewById(R.id.menu_badge_icon);
        expirationText = (TextView) findViewById(R.id.expiration_badge);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.attrsGroupN, defStyle, 0);

            drawable = a.getDrawable(0);
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            }
            boolean hidetext = a.getBoolean(2, false);
            if (hidetext) expirationText.setVisibility(GONE);

            int textColor = a.getColor(4,
                    expirationText.getCurrentTextColor());
            expirationText.setTextColor(textColor);

            boolean typeFaceBold = a.getBoolean(3, true);
            if (!typeFaceBold) {
                expirationText.setTypeface(null, Typeface.NORMAL);
            }

            float textSizeInPixel = a.getDimensionPixelSize(5, 0);
            if (textSizeInPixel != 0) expirationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixel);

            int colorResourceNumber = a.getResourceId(1, 255);
            if (colorResourceNumber != 255) {
                int colorValue = ContextCompat.getColor(getContext(), colorResourceNumber);
                icon.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
            }

            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onInflated();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!finished && endTime != 0) schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the runnable before detaching means no tick updates a view that is off screen.
        handler.removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void run() {
        // For example, with an end 2.5 s away, runs happen at 0, 1, 2 and 3 s. The run at 3 s
        // finishes the timer and calls onRemove once.
        long time = System.currentTimeMillis();
        if (endTime <= time) {
            finished = true;
            if (timerListener != null) {
                timerListener.onRemove(endTime , null);
            }
        }
        synchronized (this) {
            if (finished) return;
        }

        this.expirationText.setText(MessageFormatter.formatDurationFromNow(endTime));
        handler.postDelayed(this, 1000);
    }

    public void setImageResource(int resId) {
        icon.setImageResource(resId);
    }

    //Resource id of color resource
    public void setImageTint(int resId) {
        int colorValue = ContextCompat.getColor(getContext(), resId);
        // The tint is applied to the icon's current drawable, so a later setImageResource replaces
        // the tinted drawable.
        icon.getDrawable().setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    public void setText(String text) {
        this.expirationText.setText(text);
    }

    public void setTextColor(int textColor) {
        this.expirationText.setTextColor(textColor);
    }

    public void setTextVisibility(int visibility) {
        this.expirationText.setVisibility(visibility);
    }

    public void setTimerListener(LongStringListener listener) {
        this.timerListener = listener;
    }
}
