/*
 * Final class with one static method taking an ObjectListener and an Object.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public final class ObjectActions {

    public static void applyObject(final ObjectListener listener, Object oldObject)
    {
    }
}
