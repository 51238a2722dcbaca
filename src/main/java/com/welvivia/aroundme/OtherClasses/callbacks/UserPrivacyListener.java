/*
 * Callback contract receiving an updated UserPrivacyData.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;

public interface UserPrivacyListener {

    void onPrivacyChanged(UserPrivacyData privacy);

}
