/*
 * Callback contract for a new UserWholeData state and for a reset that carries no data.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

public interface UserStateListener {
    void onUserStateChanged(UserWholeData newState);

    void onUserStateReset();
}
