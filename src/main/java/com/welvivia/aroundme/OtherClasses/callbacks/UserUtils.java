/*
 * Final class with one static method taking a UserWholeListener and a UserWholeData value.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

public final class UserUtils {

    public static void updateUser(final UserWholeListener listenerRef, UserWholeData newUser) {
    }
}
