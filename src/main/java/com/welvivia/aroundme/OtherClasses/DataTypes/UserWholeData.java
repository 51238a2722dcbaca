/*
 * Complete user profile extending the contact data with privacy settings, counters, notification
 * and chat settings, and group fields. getJSONObject combines reflected contact keys with this
 * class's public fields, and mergeUserPrivacy and updateFetchedContactData apply freshly fetched
 * data onto an existing instance.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONObject;

public class UserWholeData extends UserContactData implements  Serializable{
    /**
     * Starts as a default UserPrivacyData, with priv_location 1 and priv_number 2, until
     * mergeUserPrivacy replaces it.
     */
    public UserPrivacyData privs = new UserPrivacyData();

    public int following_count = 0, followers_count = 0, reputation_count = 0, not_vibration = 0, not_light = 0,
            user_mute_notificationAlso = 0, blockType = 0, chatType = 0, likes_amount= 0, dislikes_amount=0, groupAdmin;
    public long muteTime = 0, callMuteTime=0, call_incognito = 0;
    public long last_update_time = 0;
    public String not_uri, ringtone_uri;
    public String groupMemberStatusId;
    public Integer remoteContact = null, remoteBlock = null;
    public Integer followType;
    public FeedSeenData feedSeenData = null;
    public String chat_not_channelId;
    public Integer chat_expiretime;
    public Long chat_scheduletime;

    public UserWholeData() {
    }

    /**
     * getFields here also returns inherited public fields. Contact-level keys are therefore
     * written twice, and the second pass from UserContactData.getJSONObject overwrites the first.
     * Nested privacy and seen data go through toJsonValue. Any exception returns the keys added so
     * far.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = UserContactData.getJSONObject(this);
        JSONObject jsonObject1 = new JSONObject();
        Field[] fields = getClass().getFields();
        try {
            for (Field f : fields) {
                jsonObject1.put(f.getName(), toJsonValue(f.get(this)));
            }
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                jsonObject1.put(key, jsonObject.get(key));
            }
        } catch (Exception e) {
        }
        return jsonObject1;
    }

    /**
     * UserPrivacyData and FeedSeenData become nested JSON objects of their public instance fields.
     * The static check keeps constants such as PRIV_VAL_PUBLIC out. Any other value is returned
     * unchanged.
     */
    private static Object toJsonValue(Object value) throws Exception {
        if (value instanceof UserPrivacyData || value instanceof FeedSeenData) {
            JSONObject nested = new JSONObject();
            for (Field f : value.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()))
                    nested.put(f.getName(), f.get(value));
            }
            return nested;
        }
        return value;
    }

    public UserPrivacyData getUserPrivacyData() {
        return privs;
    }

    /**
     * A null argument leaves privs untouched. Otherwise eight fields are copied into the current
     * object, and then privs is set to the argument itself, so this user afterwards shares the
     * caller's instance.
     */
    public void mergeUserPrivacy(UserPrivacyData privacyData) {
        if (privacyData==null)
            return;
        privs.priv_activity_status = privacyData.priv_activity_status;
        privs.priv_location = privacyData.priv_location;
        privs.priv_profile_picture = privacyData.priv_profile_picture;
        privs.priv_profile_status = privacyData.priv_profile_status;
        privs.priv_number = privacyData.priv_number;
        privs.priv_anyonefollow = privacyData.priv_anyonefollow;
        privs.priv_anyonemessage = privacyData.priv_anyonemessage;
        privs.priv_profile_music = privacyData.priv_profile_music;

        privs = privacyData;
    }

    /**
     * Refreshes contact fields, privacy, last_update_time, followers_count and reputation_count.
     * following_count, the notification and chat settings, and unique_id keep their current
     * values.
     */
    public void updateFetchedContactData(UserWholeData userData) {
        mergeContactData(userData);
        mergeUserPrivacy(userData.privs);
        last_update_time = userData.last_update_time;
        followers_count = userData.followers_count;
        reputation_count = userData.reputation_count;
    }

    public UserWholeData(UserContactData userData) {
        super(userData);
    }

    /**
     * A null privacy argument keeps the default UserPrivacyData.
     */
    public UserWholeData(UserContactData userData, UserPrivacyData userPrivacyData) {
        this(userData);
        mergeUserPrivacy(userPrivacyData);
    }

}
