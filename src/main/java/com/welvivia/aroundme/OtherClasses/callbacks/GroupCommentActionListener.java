/*
 * Callback contract for edit and delete actions on a GroupCommentData comment.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;

public interface GroupCommentActionListener {


    void onCommentEdit(GroupCommentData commentDataRef);

    void onCommentDelete(GroupCommentData commentDataRef);
}
