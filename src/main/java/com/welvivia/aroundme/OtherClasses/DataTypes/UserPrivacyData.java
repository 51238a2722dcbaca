package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class UserPrivacyData implements Serializable{
    /**
     * Levels are ordered from widest (0) to narrowest (3) audience.
     */
    public static int PRIV_VAL_PUBLIC = 0; //everyone can see
    public static int PRIV_VAL_NEARBY_ONLY = 1; //nearby people can see
    public static int PRIV_VAL_CONTACTS_ONLY = 2; //contacts can see
    public static int PRIV_VAL_ONLY_ME = 3; //only me can see

    public Integer
            priv_activity_status, // activity status
            priv_location,
            priv_profile_picture, priv_profile_status, // 0-everyone, 1-nearby, 2-contacts, 3-none
            priv_number = 2, priv_profile_music, priv_anyonefollow, priv_showinnearby, priv_anyonemessage;

    /**
     * Only priv_location (1) and priv_number (2) get defaults; the other fields start null.
     */
    public UserPrivacyData() {
        priv_location = 1;
    }

    /**
     * Sets all nine fields to 0, the public level, and returns this for chaining.
     */
    public UserPrivacyData setFullPublicPrivacy() {
        priv_activity_status = priv_location = priv_profile_picture = priv_profile_status = priv_number = priv_profile_music = priv_anyonefollow = priv_showinnearby = priv_anyonemessage = 0;
        return this;
    }
}
