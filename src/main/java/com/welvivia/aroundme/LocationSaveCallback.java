package com.welvivia.aroundme;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

import f.c.a.c;
import f.c.a.d_2;

/**
 * Runs after the profile upload. On success it hands the user id, the profile's latitude and
 * longitude, and a LocationWriteListener to c for the user_location reference. On failure it only
 * closes the progress dialog.
 */
class LocationSaveCallback implements ObjectListener {
    final SetProfile profile;
    final UserContactData data;
    final String imageUrl;
    LocationSaveCallback(SetProfile setProfile, UserContactData saveData, String imUrl) {
        profile = setProfile;
        data = saveData;
        imageUrl = imUrl;
    }
    @Override
    public void onObjectAdded(Object data) {
        FeedDialogs.dismissProgress();
        DatabaseReference location_reference = FirebaseDatabase.b().f("user_location");
        final c geoFire = new c(location_reference);
        geoFire.f(profile.currentUser.z1(), new d_2(
                profile.latitude,profile.longitude
                ), new LocationWriteListener(this));
    }
    @Override
    public void onObjectRemoved(Object data) {
        FeedDialogs.dismissProgress();
    }
}
