/*
 * Callback contract receiving a LocationData value.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;

public interface LocationDataListener {

    void onLocationData(LocationData locationData);

}
