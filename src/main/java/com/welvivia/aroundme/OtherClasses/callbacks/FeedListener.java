/*
 * Callback contract reporting a liked or clicked FeedData item.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;

public interface FeedListener {

    void onFeedLiked(FeedData feed);

    void onFeedClicked(FeedData feed);
}
