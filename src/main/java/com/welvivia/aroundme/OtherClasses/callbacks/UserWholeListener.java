package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

public interface UserWholeListener {

    void onUserUpdated(UserWholeData newUser);

    // Most listeners only take the update; nothing in the app reports a load through this type.
    default void onUserLoaded(UserWholeData loadedUser) {
    }
}
