/*
 * Callback receiving a view's left, top, right and bottom edges and its height.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface DimensionsListener {

    void onDimensionsChanged(int left, int top, int right, int bottom, int viewHeight);

}
