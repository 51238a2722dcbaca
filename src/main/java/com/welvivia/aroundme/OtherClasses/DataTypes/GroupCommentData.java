/*
 * Comment record that extends CommentData with sendStatus, level, parentId and a UserWholeData,
 * with copy constructors from either class.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class GroupCommentData extends CommentData implements Serializable {
    public int sendStatus = 0;
    public int level = 0;
    public UserWholeData userData;
    public String parentId;
    public GroupCommentData(){}
    public GroupCommentData(GroupCommentData commentData){
        super(commentData);
        this.sendStatus = commentData.sendStatus;
        this.level = commentData.level;
        this.parentId = commentData.parentId;
        this.userData = commentData.userData;
    }
    /**
     * Takes only the CommentData fields, so the group fields keep their defaults, such as level 0
     * and a null userData.
     */
    public GroupCommentData(CommentData commentData){
        super(commentData);
    }
}
