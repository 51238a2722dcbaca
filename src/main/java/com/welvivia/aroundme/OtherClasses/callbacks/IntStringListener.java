/*
 * Callback contract for an index being selected or removed, and for changed text.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface IntStringListener {

    void onIndexSelected(int index);
    void onIndexRemoved(int index);
    void onTextChanged(String text);

}
