/*
 * Builds the compact quote attached when a message replies to a chat message or a feed post. It
 * converts that quote to and from a JSON string via JsonUtils and a Base64 string of Java
 * serialization. Both factories fill in the author, a description prefixed with the media type
 * name and, for local media, an embedded Base64 thumbnail. Both string parsers return null for
 * null input or the text "null".
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.welvivia.aroundme.util.DataConverter;
import com.welvivia.aroundme.util.JsonUtils;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.bitmap.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class ChatReplyData implements Serializable {
    public String userName;
    public String userID;
    public int type;
    public String description;
    public String contentUri;
    /**
     * content_sl stays -1 and content_ID stays null until a factory sets them; only the feed
     * factory sets content_ID.
     */
    public long content_sl = -1;
    public String content_ID = null;

    public static String getJSONStringFromReplyData(ChatReplyData replyData){
        if(replyData == null){
            return null;
        }
        return JsonUtils.toJson(replyData).toString();
    }
    public static ChatReplyData getReplyDataFromChatData(Context context, GroupChatData chatData, UserWholeData userData){
        ChatReplyData replyData = new ChatReplyData();
        // For userData.type 15 or 16, the author comes from the message's own userData and
        // group_userid. Otherwise it comes from the passed user, and the id is the signed-in
        // Firebase user's uid when sender is 0.
        if (userData.type == 15 || userData.type == 16) {
            replyData.userName = chatData.userData.user_name;
            replyData.userID = chatData.group_userid;
        } else {
            replyData.userName = userData.user_name;
            if(chatData.sender == 0) {
                replyData.userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
            }else{
                replyData.userID = chatData.userid;
            }
        }
        // type 1 marks a chat reply; getReplyDataFromFeedData uses 2.
        replyData.type = 1;
        replyData.content_sl = chatData.sl;
        String s = MessageFormatter.mediaTypeName(chatData.type);
        // Example: if mediaTypeName returns N and msg is "hi", the description is "(N) hi". An
        // empty name gives just "hi", and a null msg adds nothing.
        replyData.description = (!s.equals("")) ? "(" + s + ") " : "";
        replyData.description += (chatData.msg != null) ? chatData.msg : "";
        // A thumbnail is embedded only for types 1, 3 and 5 whose temp_url is a non-https URI of
        // at least five characters. The bitmap is loaded at half scale, turned into bytes and
        // Base64-encoded, all on the calling thread.
        if((chatData.type == 1
                || chatData.type == 3 || chatData.type == 5)
                && chatData.temp_url != null && !MessageFormatter.LinkHelper.isHttpsUrl(chatData.temp_url)
                && chatData.temp_url.length() >= 5) {
            replyData.contentUri = DataConverter.encodeBase64(DataConverter.bitmapToBytes(new BitmapUtils().loadScaledBitmap(context,
                    Uri.parse(chatData.temp_url), 0.5F), 200));
        }else{
            replyData.contentUri = null;
        }
        return replyData;
    }
    /**
     * Same steps as the chat version, but the feed's row and id become the content reference and
     * semi_uri is the image source.
     */
    public static ChatReplyData getReplyDataFromFeedData(Context context, GroupFeedData feedData){
        ChatReplyData replyData = new ChatReplyData();
        replyData.userName = feedData.username;
        replyData.userID = feedData.userid;
        replyData.type = 2;
        replyData.content_sl = feedData.feedRow;
        replyData.content_ID = feedData.feedID;
        String s = MessageFormatter.mediaTypeName(feedData.type);
        replyData.description = (!s.equals("")) ? "(" + s + ") " : "";
        replyData.description += (feedData.text != null) ? feedData.text : "";
        if((feedData.type == 1
                || feedData.type == 3 || feedData.type == 5)
                && feedData.semi_uri != null && !MessageFormatter.LinkHelper.isHttpsUrl(feedData.semi_uri)
                && feedData.semi_uri.length() >= 5) {
            replyData.contentUri = DataConverter.encodeBase64(DataConverter.bitmapToBytes(new BitmapUtils().loadScaledBitmap(context,
                    Uri.parse(feedData.semi_uri), 0.5F), 200));
        }else{
            replyData.contentUri = null;
        }
        return replyData;
    }
    public static ChatReplyData getReplyDataFromJSONString(String replyDataString){
        // Both null and the text "null" return null before any parsing.
        if(replyDataString == null || replyDataString.equals("null")){
            return null;
        }
        return (ChatReplyData) JsonUtils.toObject(JsonUtils.parseJson(replyDataString), ChatReplyData.class);
    }
    public static ChatReplyData getReplyDataFromString(String replyDataString){
        if(replyDataString == null || replyDataString.equals("null")){
            return null;
        }
        // Expects the Base64 form produced by getSerialisedReplyData.
        return readReplyData(DataConverter.decodeBase64(replyDataString));
    }
    private static ChatReplyData readReplyData(byte[] bytes){
        if(bytes == null){
            return null;
        }
        // resolveClass is called for each class descriptor in the stream, and any name other than
        // ChatReplyData throws InvalidClassException. That exception, a bad stream or a wrong cast
        // is caught here and gives a null result.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!ChatReplyData.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in reply data");
                }
                return super.resolveClass(desc);
            }
        }) {
            return (ChatReplyData) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
    public static String getSerialisedReplyData(ChatReplyData replyData){
        if(replyData == null){
            return null;
        }
        // Inverse of getReplyDataFromString: Java-serialize, then Base64-encode.
        return DataConverter.encodeBase64(DataConverter.serialize(replyData));
    }
}
