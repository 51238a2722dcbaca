/*
 * Callback contract reporting a long id and text pair being added or removed.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface LongStringCallback {

    void onPairAdded(long id, String text);

    void onPairRemoved(long id, String text);
}
