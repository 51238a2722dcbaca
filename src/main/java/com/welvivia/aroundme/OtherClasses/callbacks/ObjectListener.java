/*
 * Untyped callback contract for an Object being added or removed, so implementers must cast.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface ObjectListener {

    void onObjectAdded(Object newObject);

    void onObjectRemoved(Object removeObject);
}
