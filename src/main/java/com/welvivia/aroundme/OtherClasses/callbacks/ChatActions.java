/*
 * Final class with two static methods taking a ChatListener plus message text and type, or a Long
 * id.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public final class ChatActions {

    public static void sendMessage(ChatListener chatFragment, String msg, String type) {
    }

    public static void deleteMessage(final ChatListener chatFragment, Long deleteChatId) {
    }
}
