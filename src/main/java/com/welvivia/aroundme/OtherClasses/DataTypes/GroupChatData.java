/*
 * Chat message that extends ChatData with sender, name, chat_rece_time and chat_seen_time, a reply
 * reference, group_userid and a UserWholeData. It converts to and from JSONObject by reflection
 * over public fields, so each new public field becomes a JSON key. The parsing side relies on
 * JsonUtils.toFieldValue to coerce values to each field's type.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvivia.aroundme.util.JsonUtils;

public class GroupChatData extends ChatData implements Serializable {
    public int sender;
    public String name;
    public long chat_rece_time = 0L;
    public long chat_seen_time = 0L;
    public int msgseen = 0;
    public long media_id = 0L;
    public long dispatch_timestamp;
    public long chatRow;
    public ChatReplyData chatReply;
    public Long reply_id;
    public String group_userid;

    public UserWholeData userData;

    public GroupChatData(){}
    /**
     * super copies the ChatData fields and the rest are copied here; chatReply and userData are
     * shared by reference, not cloned.
     */
    public GroupChatData(GroupChatData chatdata){
        super(chatdata);
        this.name = chatdata.name;
        this.sender = chatdata.sender;
        this.msgseen = chatdata.msgseen;
        this.media_id = chatdata.media_id;
        this.dispatch_timestamp = chatdata.dispatch_timestamp;
        this.chatRow = chatdata.chatRow;
        this.chatReply = chatdata.chatReply;
        this.chat_rece_time = chatdata.chat_rece_time;
        this.chat_seen_time = chatdata.chat_seen_time;
        this.reply_id = chatdata.reply_id;
        this.userData = chatdata.userData;
    }
    public GroupChatData(int sender, int type, String text, String temp_uri, String final_uri, int seen, long timestamp) {
        super(sender, type, text, temp_uri, final_uri, seen, timestamp);
    }
    /**
     * Each JSON key is set on the public field of the same name, the value made to fit by
     * JsonUtils.toFieldValue. Unknown keys and values whose type still does not fit the field are
     * logged and skipped, leaving the default.
     */
    public static GroupChatData getGroupChatDataFromJsonObject(JSONObject chatObject){
        GroupChatData chatData = new GroupChatData();
        Iterator<String> iterator = chatObject.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            Field field = null;
            try {
                // getField searches public fields, including those inherited from ChatData. If it
                // fails, field stays null, so the set below throws NullPointerException, which the
                // last catch takes; that is how an unknown key gets skipped.
                field = chatData.getClass().getField(key);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                field.set(chatData, JsonUtils.toFieldValue(chatObject.get(key), field.getType()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatData;
    }
    public static JSONObject getJSONObjectFromGroupChatData(GroupChatData groupChatData){
        JSONObject  jsonObject = new JSONObject();
        // getFields also covers ChatData's public fields. A UserWholeData value is nested as its
        // own JSON object, other values go in as they are, and put leaves out null ones.
        Field[] fields = GroupChatData.class.getFields();
        try {
            for(Field field : fields){
                Object value = field.get(groupChatData);
                jsonObject.put(field.getName(), value instanceof UserWholeData ? ((UserWholeData) value).getJSONObject() : value);
            }
            // Keys from ChatData's conversion are then merged in; where a key already exists, this
            // later value replaces it.
            JSONObject chatObject = ChatData.getJSONObjectFromChatData(groupChatData);
            Iterator<String> iterator = chatObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                jsonObject.put(key, chatObject.get(key));
            }
        } catch (Exception e) {

        }
        return jsonObject;
    }
    public String getFeedIdentifier(){
        // Example: chatRow 42 gives "42/1".
        return chatRow+"/"+1;
    }
    /**
     * Maps msg to text and final_url to uri; temp_url is not used.
     */
    public MediaData getMediaData(){
        MediaData mediaData = new MediaData();
        mediaData.type = this.type;
        mediaData.text = this.msg;
        mediaData.uri = this.final_url;
        return mediaData;
    }
}
