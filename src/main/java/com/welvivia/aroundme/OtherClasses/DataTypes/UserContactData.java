/*
 * Serializable contact profile holding identity, coordinates, status, music and device token
 * fields. mergeContactData copies these between instances, the copy constructor adds unique_id,
 * and getJSONObject turns the declared public fields into JSON.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class UserContactData implements Serializable {
    public String user_id;
    public String user_name;
    public String number;
    public Integer type;
    public String location;
    public Double latitude, longitude;
    public String img_url, unique_id, status, music_url = null, global_url;
    public String device_token;
    public Long status_timestamp, music_timestamp;

    public UserContactData() {
    }

    /**
     * Reflects over UserContactData.class rather than the runtime class, so a UserWholeData
     * argument yields only the contact fields. UserWholeData.getJSONObject relies on this for its
     * base keys. Any exception silently returns the partial object.
     */
    public static JSONObject getJSONObject(UserContactData userData) {
        JSONObject jsonObject = new JSONObject();
        Field[] fields = UserContactData.class.getFields();
        try {
            for (Field f : fields) {
                    jsonObject.put(f.getName(), f.get(userData));
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }

    void getHashMap(String register_id) {
    }

    /**
     * Copies every field except unique_id. Coordinates are taken only when both are non-null, so
     * an incoming pair with a null longitude leaves the existing pair intact instead of mixing old
     * and new values.
     */
    void mergeContactData(UserContactData userContactData) {
        user_id = userContactData.user_id;
        user_name = userContactData.user_name;
        number = userContactData.number;
        type = userContactData.type;
        location = userContactData.location;
        if (userContactData.latitude != null && userContactData.longitude != null) {
            latitude = userContactData.latitude;
            longitude = userContactData.longitude;
        }
        status = userContactData.status;
        img_url = userContactData.img_url;
        global_url = userContactData.global_url;
        music_url = userContactData.music_url;
        status_timestamp = userContactData.status_timestamp;
        music_timestamp = userContactData.music_timestamp;
        device_token = userContactData.device_token;
    }

    /**
     * mergeContactData skips unique_id, so it is set separately to make a full copy.
     */
    public UserContactData(UserContactData userData) {
        mergeContactData(userData);
        unique_id = userData.unique_id;
    }

}
