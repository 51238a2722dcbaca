/*
 * Callback contract receiving a selected String.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface StringListener {

    void onStringSelected(String bindString);
}
