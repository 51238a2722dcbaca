/*
 * Marks feed posts as seen when the user stops scrolling over them. attachTo registers a scroll
 * listener that runs on each idle state. It walks the visible adapter positions and picks the
 * group feed items that isUnseen accepts. Each is queued through FeedStore.queueFeedUpload and
 * then set to ifseen 3, so isUnseen rejects it on later scrolls.
 */
package com.welvivia.aroundme.listeners.feed;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.FeedStore;

public class FeedScrollTracker
{
    public static boolean isUnseen(GroupFeedData feedData)
    {
        // Only ifseen 2 counts as unseen, and only for type 0 items or items available locally;
        // for example, ifseen 3, or a non-0 type not stored locally, returns false.
        return (feedData.ifseen == 2 && (feedData.type == 0 || feedData.isLocallyAvailable()));
    }

    public void attachTo(final Context context, final RecyclerView feedList, final LinearLayoutManager layoutManager, final FeedAdapter adapter)
    {
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    int first = layoutManager.findFirstVisibleItemPosition(), last = layoutManager.findLastVisibleItemPosition();

                    // With nothing visible both positions are -1; the clamp keeps the start at 0
                    // and the loop body never runs.
                    for (int i = Math.max(first, 0); i <= last; i++)
                    {
                        if (!FeedAdapter.isGroupFeed(adapter.items.get(i)))
                            continue;

                        GroupFeedData feedData = (GroupFeedData) adapter.items.get(i);
                        if (isUnseen(feedData))
                        {
                            FeedStore.queueFeedUpload(context, feedData);
                            feedData.ifseen = 3;
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }
}
