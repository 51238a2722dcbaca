/*
 * The type parameter is chosen per call, so implementers must accept any item type along with its
 * position.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface GenericListener {

    <T> void accept(T item, Integer position);
}
