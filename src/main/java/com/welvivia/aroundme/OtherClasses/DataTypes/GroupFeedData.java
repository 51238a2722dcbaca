/*
 * Group feed post that adds media, seen and reaction counters, location and a link to FeedData.
 * isLocallyAvailable uses the current Firebase user's uid and the inherited userid, type and uri
 * to decide whether content needs no fetch.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.util.MessageFormatter;

import java.io.Serializable;

public class GroupFeedData extends FeedData implements Serializable {
    public long media_id;
    public long feedRow;
    public int ifseen;
    public LocationData loc;
    public ChatReplyData feedLinkData;
    public int seen=0, unseen=0, feedSeenCount=0, reactStatus=0;
    public UserWholeData userData;
    public String feedID = null;
    public double latitude;
    public double longitude;
    public Integer replyCount;

    public  Long linkId;

    public GroupFeedData() {

    }
    /**
     * Appends the suffix "/2" to feedRow, so feedRow 15 yields "15/2".
     */
    public String getFeedIdentifier(){
        return feedRow+"/2";
    }


    /**
     * Own posts count as available when type is 0 or ifseen is non-zero. Other users' posts count
     * as available when uri is not an https URL, or is a Tenor URL.
     */
    public boolean isLocallyAvailable() {
        if (userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            return type==0 || ifseen != 0;
        } else {
            return !MessageFormatter.LinkHelper.isHttpsUrl(uri) || MessageFormatter.LinkHelper.isTenorUrl(uri);
        }
    }

    /**
     * Copies only superclass fields, so subclass fields keep their defaults, such as counters at 0
     * and feedID null.
     */
    public GroupFeedData(FeedData feedData) {
        super(feedData);
    }
    /**
     * userData, feedLinkData and linkId are not copied, and loc is shared by reference.
     */
    public GroupFeedData(GroupFeedData feedData) {
        super(feedData);
        media_id = feedData.media_id;
        feedRow = feedData.feedRow;
        ifseen = feedData.ifseen;
        loc = feedData.loc;
        seen = feedData.seen;
        unseen = feedData.unseen;
        feedSeenCount = feedData.feedSeenCount;
        reactStatus = feedData.reactStatus;
        feedID = feedData.feedID;
        latitude = feedData.latitude;
        longitude = feedData.longitude;
        replyCount = feedData.replyCount;
    }

}
