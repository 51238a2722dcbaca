/*
 * Callback contract for map events: ready, a LocationData, a marker with LatLng, zoom level, a
 * text and a GeoFire GeoLocation, and clearing.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.google.android.gms.maps.model.LatLng;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;

public interface MapListener {

    void onMapReady();
    void onMapLocation(LocationData locData);
    void onMapMarker(LatLng marker, double zoomTo, String markerAgo, com.firebase.geofire.GeoLocation markedUser);
    void onMapCleared();
}
