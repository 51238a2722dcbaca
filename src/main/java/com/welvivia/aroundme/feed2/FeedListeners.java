/*
 * Holds a static handle hook for FeedSearchLoader listeners; its body is empty.
 */
package com.welvivia.aroundme.feed2;

public final class FeedListeners {

    public static void handle(FeedSearchLoader.FeedListener listener) {
    }
}
