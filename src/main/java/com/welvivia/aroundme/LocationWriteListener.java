/*
 * Reacts to the GeoFire location write. On error it shows a toast and the save chain stops.
 * Otherwise it prepares the saved data and requests the user's following list, with a
 * ContactsFetchCallback whose done listener is a ProfileSavedListener that completes setup.
 */
package com.welvivia.aroundme;

import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.welvivia.aroundme.api.ServerRequests;

import com.firebase.geofire.GeoFire;

class LocationWriteListener implements GeoFire.CompletionListener {
    final LocationSaveCallback saveCallback;
    LocationWriteListener(LocationSaveCallback locationSaveCallback) {
        saveCallback = locationSaveCallback;
    }
    @Override
    public void onComplete(String key, DatabaseError error) {
        if (error != null) {
            Toast.makeText(saveCallback.profile.getApplicationContext(), "Error writing location", Toast.LENGTH_SHORT).show();
        }
        else {
            if (saveCallback.profile.selectedImageUri != null) {
                // From here img_url holds the local image Uri, while the uploaded URL stays in
                // saveCallback.imageUrl for the global_url column.
                saveCallback.data.img_url = saveCallback.profile.selectedImageUri.toString();
            }
            else saveCallback.data.img_url = null;
            saveCallback.data.type = 0;
            ProfileSavedListener listener2 = new ProfileSavedListener(this);
            // The dialog is only shown while the activity is not finishing.
            if (!saveCallback.profile.isFinishing())
                FeedDialogs.showProgress(saveCallback.profile, null, R.string.syncing_profile, false);
            ServerRequests.getFollowing(saveCallback.profile.getApplicationContext(),
                    saveCallback.data.user_id,
                    new ContactsFetchCallback(this, listener2));
        }
    }
}
