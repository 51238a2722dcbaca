/*
 * Callback contract receiving a List of GroupCommentData once comments are loaded.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;

import java.util.List;

public interface GroupCommentsListener {

    void onCommentsLoaded(List<GroupCommentData> comments);

}
