package com.welvivia.aroundme.map.nearby;

import com.google.android.gms.maps.model.LatLng;
import com.welvivia.aroundme.MainServiceThread;

import f.c.a.d_2;
import f.c.a.f_2;

/**
 * Built once per MapMarkerManager. It carries the first query's center and radius to every
 * FeedChildListener.
 */
class FeedListener implements f_2 {
    final MapMarkerManager markerManager;
    final LatLng center;
    final double radius;

    FeedListener(MapMarkerManager markerManager, LatLng center, double radius) {
        this.markerManager = markerManager;
        this.center = center;
        this.radius = radius;
    }

    @Override
    public void d(String key, d_2 snapshot) {
        MainServiceThread.fetchFeed(key, new FeedChildListener(this, key, snapshot));
    }
    
    @Override
    public void a() {
    }

    @Override
    public void e(com.google.firebase.database.d_2 databaseError) {

    }

    @Override
    public void b(String key) {

    }

    @Override
    public void c(String key, d_2 location) {

    }
}
