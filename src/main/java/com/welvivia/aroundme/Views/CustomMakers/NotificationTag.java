package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.R;

/**
 * Toolbar action view for the request list: an icon with a dot in its corner that shows while
 * the state is STATE_NEW.
 */
public class NotificationTag extends FrameLayout {

    public static final int STATE_DEFAULT = 0;
    /**
     * There are requests not yet seen.
     */
    public static final int STATE_NEW = 1;

    private final ImageView imageView;
    private final View dotView;

    public NotificationTag(Context context) {
        this(context, null);
    }

    public NotificationTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        imageView = new ImageView(context);
        imageView.setPadding(padding, padding, padding, padding);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        dotView = new View(context);
        dotView.setBackground(dot);
        int dotSize = (int) (8 * density);
        LayoutParams dotParams = new LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END);
        dotParams.setMargins(0, padding / 2, padding / 2, 0);
        addView(dotView, dotParams);
        dotView.setVisibility(GONE);
        setClickable(true);
    }

    /**
     * Request notifications are those of not_type 11 to 24, the range the request list shows.
     */
    public static boolean isRequestType(int type) {
        return type >= 11 && type <= 24;
    }

    public void setImage(int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    public void setImageColor(int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * With animate the dot pops in or shrinks away.
     */
    public void setState(int state, boolean animate) {
        final boolean show = state == STATE_NEW;
        dotView.animate().cancel();
        if (!animate) {
            dotView.setVisibility(show ? VISIBLE : GONE);
            dotView.setScaleX(1f);
            dotView.setScaleY(1f);
        } else if (show) {
            dotView.setScaleX(0f);
            dotView.setScaleY(0f);
            dotView.setVisibility(VISIBLE);
            dotView.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        } else {
            dotView.animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    dotView.setVisibility(GONE);
                }
            }).start();
        }
    }
}
