/*
 * Base chat message record that turns itself into a JSONObject or a field-name map by reflection
 * over its public fields. The map form is what a Firebase write takes, and it can carry a server
 * timestamp. GroupChatData extends this class and reuses both its copy constructor and its
 * reflection helpers.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatData implements Serializable {
    public int type;
    public String msg;
    public String temp_url;
    public String final_url;
    public long timestamp;
    public String userid;
    public long sl;
    public Long mediaSize;
    public Long chatSchedule;
    public Integer chatExpire;
    public String reply_data;
    public String metaData;

    /**
     * Walks every public field of the runtime class, inherited ones included, so a GroupChatData
     * argument also yields its subclass fields. JSONObject.put drops a key whose value is null.
     * Any exception ends the loop, and the keys collected so far are still returned.
     */
    public static JSONObject getJSONObjectFromChatData(ChatData chatData){
        JSONObject jsonObject = new JSONObject();
        Field[] fields = chatData.getClass().getFields();
        try {
            for(Field field : fields){
                jsonObject.put(field.getName(), field.get(chatData));
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }
    /**
     * Same reflection walk into a HashMap, which keeps null values as entries. It accepts any
     * object, and FeedData uses it too.
     */
    public static Map<String, Object> getMapOfObject(Object object){
        Map<String, Object> map = new HashMap<>();

        Field[] fields = object.getClass().getFields();
        try {
            for(Field field : fields){
                map.put(field.getName(), field.get(object));
            }
        } catch (Exception e) {
        }
        return map;
    }
    public Map<String, Object> getChatObjectAsMap(boolean putTimestamp){
        Map<String, Object> map = getMapOfObject(this);
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // clock when it writes, so the local timestamp is ignored.
        if(putTimestamp)map.put("timestamp", ServerValue.TIMESTAMP);
        return map;
    }
    public ChatData(){}
    public ChatData(GroupChatData chatData){
        this.temp_url = chatData.temp_url;
        this.final_url = chatData.final_url;
        this.msg = chatData.msg;
        this.timestamp = chatData.timestamp;
        this.type = chatData.type;
        this.userid = chatData.userid;
        this.sl = chatData.sl;
        this.mediaSize = chatData.mediaSize;
        this.chatSchedule = chatData.chatSchedule;
        this.chatExpire = chatData.chatExpire;
        this.reply_data = chatData.reply_data;
        this.metaData = chatData.metaData;
    }
    public ChatData(int sender, int type, String text, String temp_uri, String final_uri, int seen, long timestamp) {
        this.type = type;
        this.msg = text;
        this.temp_url = temp_uri;
        this.final_url = final_uri;
        this.timestamp = timestamp;
    }
}
