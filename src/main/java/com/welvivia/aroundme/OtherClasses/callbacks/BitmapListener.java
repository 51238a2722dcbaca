/*
 * Callback contract that hands a finished Bitmap to its implementer.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import android.graphics.Bitmap;

public interface BitmapListener {

    void onBitmapReady(Bitmap bitmap);
}
