package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

public interface UserWholeListener {

    void onUserUpdated(UserWholeData newUser);

    void onUserLoaded(UserWholeData loadedUser);
}
