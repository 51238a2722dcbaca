/*
 * Receives the feed data fetched for one key that entered a GeoFire query. When the entry exists
 * and has no removed value, it passes the key and location to the map listener, with the query's
 * center and radius, and then to MapMarkerManager, which adds a dot.
 */
package com.welvivia.aroundme.map.nearby;

import com.welvivia.aroundme.MainServiceThread;

import com.firebase.geofire.GeoLocation;

class FeedChildListener implements MainServiceThread.FeedChildCallback {
    final FeedListener feedListener;
    final String key;
    final GeoLocation snapshot;

    FeedChildListener(FeedListener feedListener, String key, GeoLocation snapshot) {
        this.feedListener = feedListener;
        this.key = key;
        this.snapshot = snapshot;
    }

    @Override
    public void onSnapshot(com.google.firebase.database.DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Any boolean stored under removed, true or false, keeps the entry off the map; only
            // its absence lets it through.
            Boolean value = dataSnapshot.child("removed").getValue(Boolean.class);
            if (value == null) {
                if (feedListener.markerManager.mapListener != null)
                    feedListener.markerManager.mapListener.onMapMarker(feedListener.center, feedListener.radius, key, snapshot);
                feedListener.markerManager.onFeedLocationAdded(key, snapshot);
            }
        }
    }
}
