/*
 * Last step of the profile save: stores the user's own row in the local database, passes the music
 * fields to TabbedActivity.updateMusicInfo, and opens the home screen, which finishes SetProfile.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class ProfileSavedListener implements StringListener {
    final LocationWriteListener writeListener;
    ProfileSavedListener(LocationWriteListener locationWriteListener) {
        writeListener = locationWriteListener;
    }
    @Override
    public void onStringSelected(String selected) {
        writeListener.saveCallback.profile.saveUserToDatabase(
                writeListener.saveCallback.data, writeListener.saveCallback.imageUrl);
        TabbedActivity.updateMusicInfo(writeListener.saveCallback.profile.getApplicationContext(),
                writeListener.saveCallback.data.user_id, "null",
                writeListener.saveCallback.data.music_url, System.currentTimeMillis());
        writeListener.saveCallback.profile.goToHome();
    }
}
