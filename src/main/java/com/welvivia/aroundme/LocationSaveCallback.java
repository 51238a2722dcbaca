/*
 * Continues the save after the server update succeeds. It writes the activity's coordinates under
 * the user's uid into the user_location GeoFire index and passes the result to
 * LocationWriteListener. On failure it only closes the progress dialog. Its three fields carry the
 * profile data through the rest of the chain.
 */
package com.welvivia.aroundme;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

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
        // The update dialog closes here, and LocationWriteListener opens a new one for the syncing
        // step.
        FeedDialogs.dismissProgress();
        DatabaseReference location_reference = FirebaseDatabase.getInstance().getReference("user_location");
        final GeoFire geoFire = new GeoFire(location_reference);
        geoFire.setLocation(profile.currentUser.getUid(), new GeoLocation(
                profile.latitude,profile.longitude
                ), new LocationWriteListener(this));
    }
    @Override
    public void onObjectRemoved(Object data) {
        FeedDialogs.dismissProgress();
    }
}
