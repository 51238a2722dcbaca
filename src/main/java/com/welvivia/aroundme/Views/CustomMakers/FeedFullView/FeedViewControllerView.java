package com.welvivia.aroundme.Views.CustomMakers.FeedFullView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.welvivia.aroundme.Views.CustomMakers.FeedViewPager;

/**
 * Layer over the full-screen feed pages. Every touch that starts on it is reported to the
 * listener and then goes on as usual, to its children or, when none takes it, to the views
 * beneath.
 */
public class FeedViewControllerView extends FrameLayout {

    private FeedViewPager.FeedViewPagerListener listener;

    public FeedViewControllerView(Context context) {
        super(context);
    }

    public FeedViewControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFeedViewPagerListener(FeedViewPager.FeedViewPagerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onPagerInteraction();
        }
        return super.dispatchTouchEvent(ev);
    }
}
