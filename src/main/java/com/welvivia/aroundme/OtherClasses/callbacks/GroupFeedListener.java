/*
 * Callback contract for a feed refresh request and a clicked GroupFeedData item.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;

public interface GroupFeedListener {

    void onFeedRefresh();

    void onFeedItemClick(GroupFeedData groupFeed);
}
