/*
 * Serializable holder of three feed counters, unseen, seen and seeingFeedNum, each starting at 0.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class FeedDataList implements Serializable{
    public int unseen = 0;
    public int seen = 0;
    public int seeingFeedNum = 0;
}
