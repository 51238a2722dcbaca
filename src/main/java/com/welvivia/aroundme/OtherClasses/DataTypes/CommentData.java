/*
 * Serializable comment record with author, time, type, text and a reply count; its copy
 * constructor is what GroupCommentData builds on.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class CommentData implements Serializable {
    public String userid;
    public String username;
    public long timestamp;
    public int type;
    public String commentId;
    /**
     * replyCount is boxed, so it can be null when unset.
     */
    public Integer replyCount;
    public String text;

    public String grandParentId;
    public CommentData(){}
    public CommentData(CommentData commentData){
        this.commentId = commentData.commentId;
        this.userid = commentData.userid;
        this.username = commentData.username;
        this.timestamp = commentData.timestamp;
        this.type = commentData.type;
        this.text = commentData.text;
        this.replyCount = commentData.replyCount;
    }
}
