package com.welvivia.aroundme.map.nearby;

import com.welvivia.aroundme.MainServiceThread;

import f.c.a.d_2;

class FeedChildListener implements MainServiceThread.FeedChildCallback {
    final FeedListener feedListener;
    final String key;
    final d_2 snapshot;

    FeedChildListener(FeedListener feedListener, String key, d_2 snapshot) {
        this.feedListener = feedListener;
        this.key = key;
        this.snapshot = snapshot;
    }

    @Override
    public void onSnapshot(com.google.firebase.database.DataSnapshot dataSnapshot) {
        if (dataSnapshot.h() != null) {
            Boolean value = dataSnapshot.b("removed").j(Boolean.class);
            if (value == null) {
                if (feedListener.markerManager.mapListener != null)
                    feedListener.markerManager.mapListener.onMapMarker(feedListener.center, feedListener.radius, key, snapshot);
                feedListener.markerManager.onFeedLocationAdded(key, snapshot);
            }
        }
    }
}
