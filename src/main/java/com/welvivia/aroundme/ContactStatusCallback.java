/*
 * Stores one followed user's contact and block values, read from the map under the keys contact
 * and block, in that user's record and saves the record locally through MainServiceThread.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.MapCallback;

import java.util.HashMap;

class ContactStatusCallback implements MapCallback {
    final ContactsFetchCallback fetchCallback;
    final UserWholeData user;
    ContactStatusCallback(ContactsFetchCallback contactsFetchCallback,
                          UserWholeData userWholeData) {
        fetchCallback = contactsFetchCallback;
        user = userWholeData;
    }
    @Override
    public void onCountsLoaded(HashMap<String, Integer> countMap) {
        user.remoteContact = countMap.get("contact");
        user.remoteBlock = countMap.get("block");
        // The context comes from the SetProfile activity, reached through the fetch and save
        // callback chain.
        MainServiceThread.saveUser(
                fetchCallback.writeListener.saveCallback.profile.getApplicationContext(), user,
                null, false, true);
    }
}
