package com.welvivia.aroundme.Views.CustomMakers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the notification screen. Dragging on past its edge dismisses the screen: right from
 * the first page, left from the last of several, further than a third of the width.
 */
public class NotificationViewPager extends ViewPager {

    private float downX;

    public NotificationViewPager(Context context) {
        super(context);
    }

    public NotificationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && getAdapter() != null && getWidth() > 0) {
            float dx = ev.getX() - downX;
            int last = getAdapter().getCount() - 1;
            boolean pastStart = getCurrentItem() == 0 && dx > getWidth() / 3f;
            boolean pastEnd = last > 0 && getCurrentItem() == last && dx < -getWidth() / 3f;
            if ((pastStart || pastEnd) && getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
        return super.onTouchEvent(ev);
    }
}
