/*
 * Nearby-person entry wrapping a UserWholeData with a locallyAvailable flag that defaults to
 * false.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.firebase.geofire.GeoLocation;

import java.io.Serializable;

public class PeopleNearData implements Serializable {
    public UserWholeData userData;
    public boolean locallyAvailable = false;

    public PeopleNearData(UserWholeData userData) {
        this.userData = userData;
    }

    /**
     * Writes the GeoFire coordinates into the wrapped userData, changing the caller's shared
     * object. It returns this so the call can be chained after the constructor.
     */
    public PeopleNearData setGeoLocationOfUser(GeoLocation geoLocation) {
        userData.latitude = geoLocation.latitude ;
        userData.longitude = geoLocation.longitude ;
        return this;
    }

    public PeopleNearData(UserWholeData userData, boolean locallyAvailable) {
        this(userData);
        this.locallyAvailable = locallyAvailable;
    }
}
