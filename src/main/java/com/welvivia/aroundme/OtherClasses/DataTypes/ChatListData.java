/*
 * One chat-list row: a user, a GroupChatData, pin and hide flags and a msgQueue count, which can
 * be turned into nested JSON.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListData implements Serializable {
    public long rowId;
    public UserWholeData userData;
    public GroupChatData chatData;
    public int chat_pinned;
    public int chat_hidden;
    public int msgQueue;
    public ChatListData(){
        userData = new UserWholeData();
        chatData = new GroupChatData();
    }
    /**
     * Nests userData and chatData as JSON objects, not strings. A JSONException stops the filling,
     * and the partly built object is still returned.
     */
    public JSONObject getJSONObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rowId", rowId);
            jsonObject.put("chat_pinned", chat_pinned);
            jsonObject.put("chat_hidden", chat_hidden);
            jsonObject.put("msgQueue", msgQueue);
            jsonObject.put("userData", userData.getJSONObject());
            jsonObject.put("chatData", GroupChatData.getJSONObjectFromGroupChatData(chatData));
        } catch (JSONException e) {

        }
        return jsonObject;
    }
}
