/*
 * Extends StringListener, so implementers handle both a selected string and a changed one.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface ExtendedStringListener extends StringListener {

    void onStringChanged(String value);
}
