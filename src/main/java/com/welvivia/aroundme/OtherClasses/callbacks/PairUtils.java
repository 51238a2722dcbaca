/*
 * Final class with one static method taking a LongStringCallback, an id and a text.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public final class PairUtils {

    public static void applyPair(final LongStringCallback listener, long id, String text) {
    }
}
