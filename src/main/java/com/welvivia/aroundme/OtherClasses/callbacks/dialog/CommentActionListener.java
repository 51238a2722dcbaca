/*
 * Adds comment reply and share callbacks to GenericListener, so implementers also handle its
 * generic accept.
 */
package com.welvivia.aroundme.OtherClasses.callbacks.dialog;

import com.welvivia.aroundme.OtherClasses.callbacks.GenericListener;

public interface CommentActionListener extends GenericListener {

    void onCommentReply(String comment);

    void onCommentShare(String comment);

}
