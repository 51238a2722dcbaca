/*
 * Groups the composed text with a UserWholeData and a ChatReplyData.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

public class ChatInputData {
    public String text;
    public UserWholeData userWholeData;
    public ChatReplyData chatReplyData;
}
