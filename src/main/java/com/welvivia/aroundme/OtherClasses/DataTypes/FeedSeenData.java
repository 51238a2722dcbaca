/*
 * Serializable record of one user's view of a feed post: row, id, time and feedReaction.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class FeedSeenData implements Serializable {
    public String userId;
    public long feedRow;
    public String feedId;
    public long timestamp;
    public int feedReaction;
}
