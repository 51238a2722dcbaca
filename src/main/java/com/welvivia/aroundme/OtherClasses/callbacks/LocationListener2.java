/*
 * Callback contract receiving an android.location.Location update.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import android.location.Location;

public interface LocationListener2 {

    void onLocationChanged(Location nowLocation);

}
