/*
 * Final class with one static method taking a GroupFeedListener.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public final class GroupFeedUtils {

    public static void refreshFeed(final GroupFeedListener groupFragment) {
    }
}
