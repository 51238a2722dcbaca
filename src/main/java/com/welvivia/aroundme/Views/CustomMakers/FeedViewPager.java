package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the full-screen feed. Its host hears of touches through FeedViewPagerListener, which
 * the FeedViewControllerView laid over the pages reports to.
 */
public class FeedViewPager extends ViewPager {

    public interface FeedViewPagerListener {

        /**
         * The user touched the pages, so the host pauses its automatic advance.
         */
        void onPagerInteraction();
    }

    public FeedViewPager(Context context) {
        super(context);
    }

    public FeedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
