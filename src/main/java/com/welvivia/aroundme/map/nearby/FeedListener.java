/*
 * Listens to a GeoFire query and, for each key that enters its area, fetches that feed's data with
 * a FeedChildListener that carries the key and location. It keeps the center and radius given at
 * construction for that callback, and it ignores readiness, errors, exits and moves.
 */
package com.welvivia.aroundme.map.nearby;

import com.google.android.gms.maps.model.LatLng;
import com.welvivia.aroundme.MainServiceThread;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQueryEventListener;

class FeedListener implements GeoQueryEventListener {
    final MapMarkerManager markerManager;
    final LatLng center;
    final double radius;

    FeedListener(MapMarkerManager markerManager, LatLng center, double radius) {
        this.markerManager = markerManager;
        this.center = center;
        this.radius = radius;
    }

    @Override
    public void onKeyEntered(String key, GeoLocation snapshot) {
        // The feed's own data is checked before anything is drawn, so entries marked removed never
        // reach the map.
        MainServiceThread.fetchFeedStack(key, new FeedChildListener(this, key, snapshot));
    }
    
    @Override
    public void onGeoQueryReady() {
    }

    @Override
    public void onGeoQueryError(com.google.firebase.database.DatabaseError databaseError) {

    }

    @Override
    public void onKeyExited(String key) {

    }

    @Override
    public void onKeyMoved(String key, GeoLocation location) {

    }
}
