/*
 * Serializable feed post record that can be flattened into a field map for a Firebase write. Copy
 * constructors build it from another FeedData or from a GroupFeedData.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.Map;

public class FeedData implements Serializable {
    public int type;
    public String text;
    public String uri;
    /**
     * A new post starts with semi_uri null, allowdownload 1, hide_post_location 0 and mediaSize 0
     * unless these are set.
     */
    public String semi_uri = null;
    public String metaData;
    public int tagType;
    public int allowdownload = 1;
    public int hide_post_location = 0;
    public long timestamp;
    public String username;
    public String userid;
    public String realUserId;

    public long sl;
    public String location;
    /**
     * isads and visibility are boxed, so maps and copies can carry null for them.
     */
    public Integer isads;
    public Integer visibility;
    public long mediaSize = 0;

    /**
     * Uses ChatData's reflection helper, so every public field, null ones included, becomes a map
     * entry; putTimestamp swaps the timestamp for the server placeholder.
     */
    public Map<String, Object> getChatObjectAsMap(boolean putTimestamp){
        Map<String, Object> map = ChatData.getMapOfObject(this);
        if(putTimestamp)map.put("timestamp", ServerValue.TIMESTAMP);
        return map;
    }
    public FeedData(){}
    /**
     * Copies field by field, and the new object shares the String references.
     */
    public FeedData(FeedData feedData){
        this.sl = feedData.sl;
        this.userid = feedData.userid;
        this.realUserId = feedData.realUserId;
        this.username = feedData.username;
        this.location = feedData.location;
        this.timestamp = feedData.timestamp;
        this.type = feedData.type;
        this.visibility = feedData.visibility;
        this.text = feedData.text;
        this.semi_uri = feedData.semi_uri;
        this.uri = feedData.uri;
        this.mediaSize = feedData.mediaSize;
        this.tagType = feedData.tagType;
        this.allowdownload = feedData.allowdownload;
        this.hide_post_location = feedData.hide_post_location;
        this.metaData = feedData.metaData;
        this.isads = feedData.isads;
    }
    /**
     * Reads the same field list from a GroupFeedData, giving a plain FeedData.
     */
    public FeedData(GroupFeedData feedData){
        this.sl = feedData.sl;
        this.userid = feedData.userid;
        this.realUserId = feedData.realUserId;
        this.username = feedData.username;
        this.location = feedData.location;
        this.timestamp = feedData.timestamp;
        this.type = feedData.type;
        this.visibility = feedData.visibility;
        this.text = feedData.text;
        this.semi_uri = feedData.semi_uri;
        this.uri = feedData.uri;
        this.mediaSize = feedData.mediaSize;
        this.tagType = feedData.tagType;
        this.allowdownload = feedData.allowdownload;
        this.hide_post_location = feedData.hide_post_location;
        this.metaData = feedData.metaData;
        this.isads = feedData.isads;
    }
}
