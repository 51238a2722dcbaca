/*
 * Callback contract receiving a single GroupCommentData after it changes.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;

public interface GroupCommentListener {

    void onCommentChanged(GroupCommentData changedComment);
}
